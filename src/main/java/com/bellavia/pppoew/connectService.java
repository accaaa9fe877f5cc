package com.bellavia.pppoew;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Started and bound by the activity; its binder tells whether the PPPoE link is up.
 */
public class connectService extends Service {
	private String TAG = "PPPOEW";

	private final IBinder binder = new ConnectBinder();

	private class ConnectBinder extends Binder implements IConnectService {
		public boolean getConnectState() {
			boolean connected = false;
			try {
				Process process = Runtime.getRuntime().exec("netcfg");
				BufferedReader brd = new BufferedReader(new InputStreamReader(process.getInputStream()));
				// the same five-column lines the activity reads: name, state, address, flags, MAC
				for (String line = brd.readLine(); line != null; line = brd.readLine()) {
					String item[] = line.split("\\s+");
					if (item.length == 5 && item[0].equals("ppp0") && item[1].equals("UP")) {
						connected = true;
					}
				}
				brd.close();
				process.waitFor();
			} catch (Exception e) {
				Log.d(TAG, "getConnectState " + e.toString());
			}
			return connected;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
