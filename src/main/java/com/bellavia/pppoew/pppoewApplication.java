package com.bellavia.pppoew;

import android.app.Application;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;

/**
 * Holds what the user typed between the form and the watcher, and runs the root commands that
 * copy the binaries, check root and dial.
 */
public class pppoewApplication extends Application {
	public static final String APP_DIR = "/data/data/com.bellavia.pppoew/";
	private String TAG = "PPPOEW";

	public String strUsername;
	public String strPassword;
	public String strDNS1;
	public String strDNS2;
	// number of valid DNS lines (0, 1 or 2), set by the activity's checkDNSSet
	public int iValideDNS = 0;
	// the checked button of the DNS radio group
	public int intRadioID;

	/****** copy pppoe and routew from the assets, as executables ******/
	public void copyPPPOE() {
		for (String name : new String[] { "pppoe", "routew" }) {
			try {
				InputStream in = getAssets().open(name);
				FileOutputStream out = new FileOutputStream(APP_DIR + name);
				byte[] buf = new byte[4096];
				for (int n = in.read(buf); n > 0; n = in.read(buf)) {
					out.write(buf, 0, n);
				}
				out.close();
				in.close();
				new File(APP_DIR + name).setExecutable(true, false);
			} catch (Exception e) {
				Log.d(TAG, "copyPPPOE " + e.toString());
			}
		}
	}

	/****** root means a su shell starts and exits with 0 ******/
	public boolean hasRootPermission() {
		try {
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("exit\n");
			os.flush();
			return process.waitFor() == 0;
		} catch (Exception e) {
			Log.d(TAG, "hasRootPermission " + e.toString());
			return false;
		}
	}

	/**
	 * Writes pap-secrets as "user * password *" and starts pppoe on ifName through su, in the
	 * background. Returns 1 when that could not be done, 0 otherwise.
	 */
	public byte PppoeDialUp(String ifName) {
		try {
			FileWriter papWt = new FileWriter(APP_DIR + "pap-secrets");
			papWt.write(strUsername + " * " + strPassword + " *\n");
			papWt.close();

			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(APP_DIR + "pppoe -I " + ifName + " >/dev/null 2>&1 &\n");
			os.writeBytes("exit\n");
			os.flush();
			return (byte) (process.waitFor() == 0 ? 0 : 1);
		} catch (Exception e) {
			Log.d(TAG, "PppoeDialUp " + e.toString());
			return 1;
		}
	}
}
