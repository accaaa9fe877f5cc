/*
 * Android activity that collects a PPPoE user name, password and optional DNS servers, lists the
 * network interfaces that are up, and dials through the application object. It starts and binds a
 * connection service, then runs a background watcher thread that checks the link every two seconds
 * through a root shell. The watcher posts message codes to viewUpdateHandler, which swaps between
 * the dial layout and the connection-state layout on the main thread. Current_Content_View records
 * which layout is showing, and the watcher, the service callback and the handler all read it to
 * avoid switching to a layout already shown. Dialing needs root, a non-empty user name and
 * password, and valid DNS input when custom DNS is selected.
 */
package com.bellavia.pppoew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.casee.adsdk.CaseeAdView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

public class pppoew extends Activity implements RadioGroup.OnCheckedChangeListener{
	/**
	 * Set in onCreate to the newest instance, so the watcher thread and the listeners reach the
	 * application object and handler of the activity that is currently alive.
	 */
	public static pppoew currentInstance = null;
	private pppoewApplication application = null;											
	
	private String TAG = "PPPOEW"; 		
	ArrayAdapter<String> adapter;

	/**
	 * Message codes for viewUpdateHandler, chained so they run 1 to 4 and stay distinct.
	 */
	public static final int MESSAGE_NET_CONNECT = 1;									
	public static final int MESSAGE_NET_DISCONNECT = MESSAGE_NET_CONNECT + 1;				
		
	public static final int MESSAGE_SHOW_CONNECT_STATE = MESSAGE_NET_DISCONNECT + 1;		
	public static final int MESSAGE_SHOW_PPPOEW = MESSAGE_SHOW_CONNECT_STATE + 1;				
	
	/**
	 * Values for Current_Content_View: 1 is the dial form (layout main), 2 is the connection-state
	 * layout.
	 */
	public static final int CONTENT_VIEW_PPPOEW = 1;
	public static final int CONTENT_VIEW_CONNECT_STATE = CONTENT_VIEW_PPPOEW + 1;
	
	/************ GUI widgets ***************/
	private Button btnDial;
	private EditText etUsername;
	private EditText etPassword;
	private EditText etDNS1;
	private EditText etDNS2;
	private RadioGroup mRadioGroup;
	Spinner spinnerETH;
	
	ImageView ivAbout;
	ImageView ivSavelog;
	ImageView ivTerminal;
	TextView tvStates;
	
	/**
	 * Written on the main thread and read by the watcher thread and the service callback to decide
	 * whether a layout switch is still needed.
	 */
	public int Current_Content_View = CONTENT_VIEW_PPPOEW;
	/**
	 * Ad view from the connection-state layout; it stays null until showConnectState runs, and the
	 * watcher and the wait dialog treat hasAd() as the sign that the link works.
	 */
	CaseeAdView cav;

	NotificationManager ntManager;
	/**
	 * The same id is used to post the ongoing notification and to cancel it on exit or when no
	 * interface is up.
	 */
	int notificationID = 1;
	
    private ProgressDialog progressDialog;
    /**
     * Dialog id 0, the only id onCreateDialog builds a dialog for.
     */
    private static int ID_WAIT_PROCESS=0;
	
	private static final int MENU_LOG = 0;
    private static final int MENU_EXIT = 1;
    private static final int MENU_ABOUT = 2;
    
    static private void setCurrent(pppoew current) {
    	currentInstance = current;
    }
    
    /**
     * Backing list for the interface spinner adapter; addETHInterface clears and refills it each
     * time it runs.
     */
    private Vector<String> strVector = new Vector<String>();
    private Thread watcher;
    
    private IConnectService connectService;
    /**
     * Binding callback; connectService stays null until it fires, so every reader checks for null
     * first.
     */
    private ServiceConnection serviceConnection = new ServiceConnection(){

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast succeeds only if the service returns a binder object that implements
			// IConnectService in this process.
			connectService = (IConnectService) service;      
			Log.d(TAG, "on serivce connected, connected is " +  
			connectService.getConnectState());
			
			// If the service already reports a connection while the dial form is showing, go
			// straight to the state layout.
			if(connectService.getConnectState() && Current_Content_View == CONTENT_VIEW_PPPOEW){
				showConnectState();
				Current_Content_View = CONTENT_VIEW_CONNECT_STATE;
			}	
		}

		public void onServiceDisconnected(ComponentName name) {
			connectService = null;
		}
    }; 
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	
    	
		// setContentView must come before any findViewById call, and setCurrent before anything
		// reads currentInstance.
		super.onCreate(savedInstanceState);
		
        /********* set layout ************/
		setContentView(R.layout.main);
		Current_Content_View = CONTENT_VIEW_PPPOEW;
        
		/********* get global application ************/
        application =  (pppoewApplication) getApplication();
        
        setCurrent(this);

        /********* FIND VIEWS ********/
        btnDial = (Button)findViewById(R.id.dialing);
        btnDial.setOnClickListener(mDialListener);
        
        etUsername=(EditText)findViewById(R.id.username);
        etPassword=(EditText)findViewById(R.id.password);
        
        etDNS1=(EditText)findViewById(R.id.DNS1);
        etDNS2=(EditText)findViewById(R.id.DNS2);
        mRadioGroup = (RadioGroup) findViewById(R.id.dnsRadioGroup);
        mRadioGroup.setOnCheckedChangeListener(this);
        
        spinnerETH = (Spinner) findViewById(R.id.spinner1);
        
        
        // Fills the form fields from the saved pap-secrets and dns files, if they exist.
        getUsernamePasswordAndDNS();
        
        /****** copy pppoe ******/
        application.copyPPPOE();
 
        /***** start the ConnectService ******/      
        startService(new Intent(this, com.bellavia.pppoew.connectService.class));
        // startService keeps the service running on its own, so it survives after this activity
        // unbinds; the bind only supplies the IConnectService used for state queries.
        bindService(new Intent("com.bellavia.pppoew.connectService").setPackage(getPackageName()), serviceConnection, BIND_AUTO_CREATE);
        
        /****** notification manager ******/
        Notification nt = new Notification(R.drawable.icon, "PPPOEW", System.currentTimeMillis());
        ntManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // FLAG_NO_CLEAR keeps the notification from being swiped away; only exitApp or the
        // no-interface dialog cancels it.
        nt.flags = Notification.FLAG_NO_CLEAR;
        
        Intent intent = new Intent(this, pppoew.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, tapping the notification brings back the existing activity
        // instead of stacking a new one over it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,intent, PendingIntent.FLAG_UPDATE_CURRENT);
    
        nt.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.nt_hint), contentIntent);
        
        ntManager.notify(notificationID, nt);
        
 
	}
    
    @Override 
    public void onStart(){
    	super.onStart();
    	// The watcher never ends, so a start after a stop finds it still running.
    	if(watcher == null){
    		startListening();
    	}
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    	// Root is checked again on every resume; the interface list is refreshed only when root is
    	// available.
    	if(application.hasRootPermission() == false){
    		openNotRootDialog();
    	}
    	else{
    		addETHInterface();
    	}
    }
    /*
     * add interfaces to Spinner
     */
	private void addETHInterface(){  	
	    // The spinner adapter wraps strVector, so the list is emptied before each refill.
	    strVector.clear();	    
    	try{
    		// su 
    		Process process = Runtime.getRuntime().exec("su");          
    		DataOutputStream os = new DataOutputStream(process.getOutputStream());
    		DataInputStream is = new DataInputStream(process.getInputStream()); 	    		
    		
    		// The trailing exit makes the root shell end, which closes its output so the readLine
    		// loop below reaches null and stops.
    		os.writeBytes("netcfg\n");
    	    os.writeBytes("exit\n");  
    	    os.flush(); 
    	    
    	    /**** read netcfg output *****/
    	    for(String strIs = is.readLine(); strIs != null; strIs = is.readLine()){	 
    	    	// Lines are split on runs of whitespace; for example a line "eth0 UP a b c" gives
    	    	// five fields and adds eth0, while a line with any other field count is skipped.
    	    	String strIfItem[] = strIs.split("\\s+");
    	    	
    	    	if(strIfItem.length != 5){
    	    		continue;
    	    	}
    	    	
    	    	/**** add the interfaces under on state to strVector ****/
    	    	if(strIfItem[1].equals("UP") && !strIfItem[0].equals("lo")){
    	    		strVector.add(strIfItem[0]);
    	    		Log.d(TAG, "add interface " + strIfItem[0]);
    	    	}
    	    }
    	    
    	    /**** set an adapter to Spinner *****/
    	    if(strVector.size() > 0){     	      
    	    	adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strVector);
    	    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	    	spinnerETH.setAdapter(adapter); 
        	}  
    	    else{
    	    	//no interface on
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.no_wifi))						
				.setNegativeButton("OK",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// With no usable interface the app cannot dial, so the notification is
						// removed and the activity closes.
						ntManager.cancel(notificationID);
						finish();
					}
				}).show();
    	    }
    	    	    	  	    
    	}
    	catch (Exception e) {
    		// Any failure to run the root shell or read its output is reported to the user and
    		// treated as missing root.
    		Log.d(TAG, "addETHInterface " + e.getMessage());	
    		Toast toast = Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG);
    		toast.show();
    		
    		/******* no root *******/
    		openNotRootDialog();
    	}
    }
    
    /**
     * show username, password and dns
     */
    private void getUsernamePasswordAndDNS(){
    	try{
    		File fpap = new File("/data/data/com.bellavia.pppoew/pap-secrets");

    		if(fpap.exists()){
    			Log.d(TAG, "get user name and pwd from file");
    			FileReader fpapRd = new FileReader(fpap);
    			BufferedReader brd = new BufferedReader(fpapRd);
    		    
    			// The first line is split on single spaces; only when it yields exactly four
    			// tokens are token 0 (user name) and token 2 (password) shown. An empty file makes
    			// readLine return null, so the exception is logged and the DNS file is not read.
    			String[] strPap = brd.readLine().split(" ");
    		    brd.close();
    		    fpapRd.close();
    		    
    		    if(strPap.length == 4){
    		    	etUsername.setText(strPap[0]);
    		    	etPassword.setText(strPap[2]);
    		    }
    		}
    		
    		/**** get dns ****/
    		File fDNS = new File("/data/data/com.bellavia.pppoew/dns");
    		// if dns file exist
    		if(fDNS.exists()){
    			Log.d(TAG, "get dns from file");
    			FileReader fdnsRd = new FileReader(fDNS);
    			BufferedReader brdns = new BufferedReader(fdnsRd);
    			
    			// The dns file holds DNS1 on its first line and, when set, DNS2 on its second, as
    			// checkDNSSet writes it.
    			String dns1Str = brdns.readLine();
    			etDNS1.setText(dns1Str);
    			
    			String dns2Str = brdns.readLine();
    			etDNS2.setText(dns2Str);
    			brdns.close();
    		    fdnsRd.close();
    		}
    		
    	}
    	catch(Exception e){
    		Log.d(TAG, "getUsernamePasswordAndDNS" + e.toString());
    	}
    }
    
    /****************  show a dialog and exit when there is no root  **************/
	private void openNotRootDialog(){		
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.no_root))						
		.setNegativeButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {							   																   															     	
				Log.d(TAG, "Exit pressed");																
				finish();
			}
		}).show();
	}
    
    private void showConnectState(){
    	// Replacing the layout drops the old views, so every widget of the state layout is looked
    	// up again here.
    	setContentView(R.layout.connectstate);
    
    	cav = (CaseeAdView) findViewById(R.id.caseeAdView);
    	tvStates = (TextView) findViewById(R.id.netstate);
    	ivSavelog = (ImageView) findViewById(R.id.savelog);     
    	ivTerminal = (ImageView) findViewById(R.id.terminal);
    	ivAbout = (ImageView) findViewById(R.id.about);
    	
    	ivSavelog.setOnClickListener(mSaveLog);
    	// The terminal icon ends the whole app through exitApp.
    	ivTerminal.setOnClickListener(mExitApp);
    	ivAbout.setOnClickListener(mAbout);
    	
    	Current_Content_View = CONTENT_VIEW_CONNECT_STATE;
    }
    
    private void showPPPOEW(){
    	// The dial form is rebuilt from scratch: widgets are found again, listeners reattached,
    	// saved values reloaded and the interface list refreshed.
    	setContentView(R.layout.main);
        btnDial = (Button)findViewById(R.id.dialing);
        btnDial.setOnClickListener(mDialListener);
        
        etUsername=(EditText)findViewById(R.id.username);
        etPassword=(EditText)findViewById(R.id.password);
      
        etDNS1=(EditText)findViewById(R.id.DNS1);
        etDNS2=(EditText)findViewById(R.id.DNS2);
        mRadioGroup = (RadioGroup) findViewById(R.id.dnsRadioGroup);
        mRadioGroup.setOnCheckedChangeListener(this);
        spinnerETH = (Spinner) findViewById(R.id.spinner1);
        getUsernamePasswordAndDNS();
        
        addETHInterface();
        Current_Content_View = CONTENT_VIEW_PPPOEW;
    }
    
    @Override
    protected Dialog onCreateDialog(int id)
    {
    	ProgressDialog dialog = null;
    	
    	// Any id other than ID_WAIT_PROCESS gets null, so no dialog is shown for it.
    	if(id==ID_WAIT_PROCESS)
    	{
    		progressDialog = new ProgressDialog(pppoew.this);
    		
    		progressDialog.setTitle(getString(R.string.dial_up));
    		
    		progressDialog.setMessage(getString(R.string.dialup_summary));
    		progressDialog.setIndeterminate(false);
    		// Cancelable, so the user can close the wait dialog before the polling thread
    		// dismisses it.
    		progressDialog.setCancelable(true);
    		dialog = progressDialog;
    		
    	}
    	return dialog;
    }
    
    /*
     * show a wait progress bar
     */
    private void showWaitProgressBar(){
    	
    	// showDialog creates the dialog once through onCreateDialog and reuses it on later calls.
    	showDialog(ID_WAIT_PROCESS);
    	
    	new Thread(new Runnable(){
    		public void run()
    		{
    			// Polls once per second, up to 20 seconds; it dismisses the dialog as soon as the
    			// ad view reports an ad, or on the 20th pass at the latest. cav is set because
    			// showConnectState runs just before this method.
    			for(int i=1; i<=20; i++)
    			{
    				try {
        				Thread.sleep(1000); 
        				if(cav.hasAd()||i==20)
            			{
            				dismissDialog(ID_WAIT_PROCESS);
            				break;
            			}
    				}
    				catch (Exception ex){
    					// An exception ends only that pass; the loop goes on to the next second.
    					ex.printStackTrace();
    				}            		            		
    			}
    		}
    	}).start();        	
    }
    
    /**
     * Created on the main thread, so messages from the watcher thread are handled on the main
     * thread where views may be changed.
     */
    public Handler viewUpdateHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg){
    		switch(msg.what){
    			case MESSAGE_NET_CONNECT:
    				Log.d(TAG,"CONNECT.");

    				// tvStates is null until the state layout has been shown once, so connect and
    				// disconnect updates are dropped before then.
    				if(tvStates != null){
    					tvStates.setText(R.string.net_connect);
    				}
    				
    				break;
    				
                case MESSAGE_NET_DISCONNECT:
                	Log.d(TAG,"DISCONNECT");

                	if(tvStates != null){
    					tvStates.setText(R.string.net_disconnect);
    				}
    				
                	break;
                	
                case MESSAGE_SHOW_CONNECT_STATE:
                	Log.d(TAG, "show connect state");
                	showConnectState();
                	break;
                	
                case MESSAGE_SHOW_PPPOEW:
                	Log.d(TAG, "show pppoew");
                	showPPPOEW();
                	break;
    		}
    	}
    };
    
    
    /****** thread watching the connect state ******/   
    private void startListening() {     	
    	watcher = new Thread(new Runnable(){ 
    		// Each send below takes a new Message from the pool, because a message already handed
    		// to a handler must not be reused.
    		Message msg = Message.obtain();
    		
    		@Override
			public void run(){			
				// The outer loop opens a new root shell whenever the inner loop throws, so the
				// watcher keeps running after a shell failure.
				while(true){
					try {
						/**** su ****/
						Process process = Runtime.getRuntime().exec("su");  
						DataOutputStream os = new DataOutputStream(process.getOutputStream());
						    	    			
    	    			/***** continuously get connect state *****/
    	    			while(true){ 
    	    				// Asks for the state layout only while the dial form is showing; this
    	    				// keeps the view from being rebuilt every two seconds.
    	    				if(connectService != null && connectService.getConnectState() && Current_Content_View == CONTENT_VIEW_PPPOEW){
    	    					msg = Message.obtain();
    	    					msg.what = MESSAGE_SHOW_CONNECT_STATE;
    	    					currentInstance.viewUpdateHandler.sendMessage(msg);
    	    				}
    	    				 	    			
    	    				/***** sleep and then get connect state *****/
    	    				Thread.sleep(2000); 
    	    				
    	    				/******* add route *******/
    	    				if (cav != null){
    	    					// cav != null means the connect state view has been shown
    	    					
    	    					if(cav.hasAd()){
        	    					// an advertisement means the connection is up
        	    					if(Current_Content_View == CONTENT_VIEW_PPPOEW){
        	    						msg = Message.obtain();
        	    						msg.what = MESSAGE_SHOW_CONNECT_STATE;
        	    						currentInstance.viewUpdateHandler.sendMessage(msg);    	    			
        	    					}
        	    					
        	    					msg = Message.obtain();
        	    					msg.what = MESSAGE_NET_CONNECT;
        	    					currentInstance.viewUpdateHandler.sendMessage(msg);    	    			
        	    					
        	    					Log.d(TAG, "DATA_CONNECTED");
    	    					}
    	    					else{
    	    						/********* change the Content_View *********/
    	    						if(Current_Content_View == CONTENT_VIEW_CONNECT_STATE){
    	    							msg = Message.obtain();
    	    							msg.what = MESSAGE_SHOW_PPPOEW;
    	    						}
    	    						
    	    						/**** write route ****/
    	    						os.writeBytes("/data/data/com.bellavia.pppoew/routew add -net 0.0.0.0 netmask 0.0.0.0 dev ppp0\n");
    	    				
		    	    				/**** write DNS on demand ****/
		    	    				if(currentInstance.application.iValideDNS == 1){
		    	    					os.writeBytes("setprop net.dns1 " + currentInstance.application.strDNS1 + "\n");
		    	    				}
		    	    				else if(currentInstance.application.iValideDNS == 2){
		    	    					os.writeBytes("setprop net.dns1 " + currentInstance.application.strDNS1 + "\n");
		    	    					os.writeBytes("setprop net.dns2 " + currentInstance.application.strDNS2 + "\n");
		    	    				}
		    	    				// Without the flush the buffered commands may not reach the
		    	    				// shell before the next two-second pass.
		    	    				os.flush();

		    	    				msg = Message.obtain();
		    	    				msg.what = MESSAGE_NET_DISCONNECT;
		    	    				viewUpdateHandler.sendMessage(msg);    	    			
		    	    				
		    	    				Log.d(TAG, "DATA_DISCONNECTED");
    	    					}
    	    				}
    	    			}
					} catch (Exception e) {
						Log.d(TAG, "startListening " + e.toString());
					}
				}
			}
    	});
    	
    	// The name tells this thread apart from others in thread dumps and logs.
    	watcher.setName("pppoe Listening");
    	watcher.start();
    }
	
	/****************  check the user input   *****************/
	private boolean checkUserInput(){
		Log.d(TAG, etUsername.getText().toString());
		
		// Trimming rejects input made only of spaces; both fields must hold at least one other
		// character.
		if((etUsername.getText().toString().trim().length() == 0) || 
			(etPassword.getText().toString().trim().length() == 0)){	
			return false;
		}
		
		return true;
	}
	
	/****************  check the dns  *****************/
	private boolean checkDNSSet(){
		/****** get the dns1 and dns2 strings *****/
		String dns1String = etDNS1.getText().toString();
		String dns2String = etDNS2.getText().toString();
		
		/****** split the dns strings into dns items *****/
		String 	strDNS1Item[] ;
		String 	strDNS2Item[] ;
		
		Log.d(TAG, "DNS " + dns1String + "," + dns2String);
		
		// Reset first, so any failed check leaves no custom DNS count in the application.
		currentInstance.application.iValideDNS = 0;
		
		// Both fields blank counts as invalid input when custom DNS is selected.
		if(dns1String.trim().length() == 0 && dns2String.trim().length() == 0){
			return false;
		}
			
		strDNS1Item = dns1String.split("\\.");		
		strDNS2Item = dns2String.split("\\.");
	
		
		// DNS1 must be a full four-part address with every part from 0 to 255.
		if(strDNS1Item.length != 4 || !isAddressItems(strDNS1Item)){
			return false;
		}
		
		// DNS2 is optional: an empty field splits into a single empty item and passes here, and a
		// four-part value must also be a valid address.
		if(strDNS2Item.length == 4 && !isAddressItems(strDNS2Item)){
			return false;
		}
		
		/***** dns2 has to be a single item or a full address *****/
		if(strDNS2Item.length != 1 && strDNS2Item.length != 4){
			return false;
		}

		/***** write dns to file *****/
		try{
			File fdns = new File("/data/data/com.bellavia.pppoew/dns");
    		FileWriter fdnsWt = new FileWriter(fdns);
    			    		            		    		
    		// Set to 1 once the file is open, and raised to 2 only when a full DNS2 address is
    		// also written; if writing throws, the exception is only logged and the method still
    		// returns true.
    		currentInstance.application.iValideDNS = 1;
			fdnsWt.write(dns1String + "\n");			    			    		    		    					
   			
   			if(strDNS2Item.length == 4){ 
   				//exist dns2
   				currentInstance.application.iValideDNS = 2;
   				fdnsWt.write(dns2String + "\n");				
   			}
    				    		    		    			    		    		
    		fdnsWt.flush();
    		fdnsWt.close(); 
    		Log.d(TAG, "write dns");
    	}
		catch(Exception e){
    		Log.d(TAG, "checkDNSSet" + e.toString());
    	}  
		
	    return true;
	}
	
	/****************  check that every dns item is a number from 0 to 255  *****************/
	private static boolean isAddressItems(String[] items){
		// For example "192" and "0" pass, while "256", "1a", "" and "1234" fail. The length limit
		// of three keeps parseInt within range.
		for(String item : items){
			if(item.length() == 0 || item.length() > 3){
				return false;
			}
			for(int i = 0; i < item.length(); i++){
				char c = item.charAt(i);
				if(c < '0' || c > '9'){
					return false;
				}
			}
			if(Integer.parseInt(item) > 255){
				return false;
			}
		}
		return true;
	}
	
	/*
	 * enable the dns inputs only for custom dns
	 */
    public void onCheckedChanged(RadioGroup group, int checkedId) {
    	// Stored in the application so the dial listener can tell which DNS mode was chosen.
    	currentInstance.application.intRadioID = checkedId;
    	
    	if(checkedId == R.id.autoDNS){
    		etDNS1.setEnabled(false);
    		etDNS2.setEnabled(false);
    	}
    	else{
    		etDNS1.setEnabled(true);
    		etDNS2.setEnabled(true);
    	}
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // addSubMenu is used to add three entries; their ids MENU_LOG, MENU_EXIT and MENU_ABOUT
        // are matched in onOptionsItemSelected.
        boolean supRetVal = super.onCreateOptionsMenu(menu);
        menu.addSubMenu(Menu.NONE,
                    MENU_LOG,
                    Menu.NONE,
                    getString(R.string.save_log))
            .setIcon(android.R.drawable.ic_menu_save);
        menu.addSubMenu(Menu.NONE,
                MENU_EXIT,
                Menu.NONE,
                getString(R.string.exit_app))
        .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    	menu.addSubMenu(Menu.NONE,
                MENU_ABOUT,
                Menu.NONE,
                getString(R.string.menu_about))
        .setIcon(android.R.drawable.ic_menu_help);
    	
        return supRetVal;
		}

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The action runs first; the value returned is whatever the superclass reported.
        boolean supRetVal = super.onOptionsItemSelected(menuItem);
        Log.d(TAG, "Menuitem:getId  -  " + menuItem.getItemId()); 
        switch(menuItem.getItemId()) {
        
        // save log
		case MENU_LOG:
			saveLog();
			break;
		case MENU_EXIT:
			exitApp();
			break;
			
		case MENU_ABOUT:
			openAboutDialog();
			break;
    	}
        
        return supRetVal;
    }  
	
	public void saveLog(){
		try{
			Process gettPPPoELog = Runtime.getRuntime().exec("su");   		
    		DataOutputStream os = new DataOutputStream(gettPPPoELog.getOutputStream());			
    				    		
    		// logcat -d dumps the current log and exits, -f writes it to the file; the netcfg and
    		// routew output is then appended to the same file.
    		os.writeBytes("logcat -df /sdcard/logcat.log\n");
    		os.writeBytes("netcfg >>/sdcard/logcat.log\n");
    		os.writeBytes("/data/data/com.bellavia.pppoew/routew >>/sdcard/logcat.log\n");
    		os.writeBytes("exit\n");
    		os.flush();
			
			// The toast is shown right after the commands are written, without waiting for the
			// root shell to finish them.
			Toast toast = Toast.makeText(this, R.string.log_saved, Toast.LENGTH_LONG);
			toast.show();	
		}
		catch(Exception e){
			Toast toast = Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG);
			toast.show();
	    }
	}
	
    public void exitApp(){     	    	
    	ntManager.cancel(notificationID);
    	try
    	{
			// The pid file holds the process id of the running PPPoE client on its first line;
			// that process is killed with SIGKILL through a root shell.
			File pppoepid = new File("/data/data/com.bellavia.pppoew/pid.pppoe");
			
			if(pppoepid.exists()){
				Log.d(TAG,"kill pppoe");
	    		
	    		FileReader pidRd = new FileReader(pppoepid);
				BufferedReader brd = new BufferedReader(pidRd);
				
				String pidStr = brd.readLine();		    		
				int pid = Integer.parseInt(pidStr);	    		
				
				Process process = Runtime.getRuntime().exec("su");   
				DataOutputStream os = new DataOutputStream(process.getOutputStream());
				
				os.writeBytes("kill -9 " + pid + "\n");
				os.writeBytes("exit\n");
				os.flush();
			    
				brd.close();
				pidRd.close();
			}
    	}
    	catch(Exception e){
    		// A missing or unreadable pid is only logged; the app still exits below.
    		Log.d(TAG, "onOptionsItemSelected" + e.toString());	
    	}	    		  	
		
		onDestroy();
			
		// Ends the whole process, which also stops the endless watcher thread.
		System.exit(0);
    } 
	
    public String getVersionName() {
       	// "?" is returned when the package lookup fails.
       	String version = "?";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pi.versionName;
            
        } catch (Exception e) {
            Log.e(TAG, "Package name not found", e);
        }
        return version;
    }

	/**
     *  Open the about dialog 
     */
    private void openAboutDialog() {

    	LayoutInflater li = LayoutInflater.from(this);
    	// The about view is built here and filled with the version name and the about text before
    	// the dialog shows it.
    	View view = li.inflate(R.layout.aboutview, null);
    	TextView versionName = (TextView) view.findViewById(R.id.versionName);
    	versionName.setText(getVersionName());
    	TextView about = (TextView) view.findViewById(R.id.about);
    	about.setText(R.string.about);

    	new AlertDialog.Builder(this)
		.setTitle("About")
		.setView(view)						
		.setNegativeButton("Close",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				// Close only logs; the dialog dismisses itself.
				Log.d(TAG, "Close pressed");
			}
		}).show();
    }

    /*
     *********  menu AND button listen***************
     */
	private View.OnClickListener mSaveLog = new View.OnClickListener() {
		// Used by the save-log icon on the connection-state layout.
		public void onClick(View v) {
			saveLog();
		}
	};
	
	private View.OnClickListener mExitApp = new View.OnClickListener() {
		public void onClick(View v) {
			exitApp();
		}
	};
	
	private View.OnClickListener mAbout = new View.OnClickListener() {
		public void onClick(View v) {
			openAboutDialog();
		}
	};
	
	private View.OnClickListener mDialListener = new View.OnClickListener() {
		public void onClick(View v) {
			/**** check user input *****/
			if(!(checkUserInput())){
				Toast toast = Toast.makeText(pppoew.this, R.string.input_error, Toast.LENGTH_LONG);
				toast.show(); 
			}
			/******* check dns  *******/
			else if((currentInstance.application.intRadioID == R.id.setDNS) && !(checkDNSSet())){
				Toast toast = Toast.makeText(pppoew.this, R.string.dns_error, Toast.LENGTH_LONG);
				toast.show();
			}
			else{
				/***** keep the user input in the application *****/
				currentInstance.application.strUsername = etUsername.getText().toString();
		    	currentInstance.application.strPassword = etPassword.getText().toString();
		    	if(currentInstance.application.intRadioID == R.id.setDNS){
		    		if (currentInstance.application.iValideDNS == 1){
		    			currentInstance.application.strDNS1 = etDNS1.getText().toString();
				    }
		    		else if(currentInstance.application.iValideDNS == 2){
		    			currentInstance.application.strDNS1 = etDNS1.getText().toString();
		    			currentInstance.application.strDNS2 = etDNS2.getText().toString();
				    }
		    	}		    		    
		    	else{
		    		// The watcher must not push the DNS of an earlier custom dial.
		    		currentInstance.application.iValideDNS = 0;
		    	}
		    	
				// Root is checked again because it may have been refused since the last resume.
				if(!currentInstance.application.hasRootPermission()){
		    		currentInstance.openNotRootDialog();
		    	}
		    	else{
		    		/***********  dial  ************/
			    	String ifName = spinnerETH.getSelectedItem().toString();
			    	byte ret = currentInstance.application.PppoeDialUp(ifName);
			    	
			    	// Any result other than 1 switches to the state layout and shows the wait
			    	// dialog until an ad appears or 20 seconds pass.
			    	if(ret != 1){	
		    			showConnectState();
		    			showWaitProgressBar();
			    	}
		    	}				
		    }			   
		}
	};
}
