/*
 * Keeps the last alertmode extra it was started with, starting from "0", and logs when it starts
 * and stops; binding is not offered, since onBind returns null.
 */
package com.ov.omniwificam;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Background service the camera list starts with an "alertmode" extra and stops when the app
 * exits.
 */
public class OVBroadcast extends Service {
	private String alertMode = "0";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getStringExtra("alertmode") != null)
			alertMode = intent.getStringExtra("alertmode");
		Log.d("ov780wifi", "OVBroadcast started, alertmode " + alertMode);
		// START_STICKY asks the system to recreate the service after it is killed, possibly with a
		// null intent, which the null check above handles by leaving alertMode as it is.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d("ov780wifi", "OVBroadcast stopped");
		super.onDestroy();
	}
}
