/*
 * An Android service that is started but cannot be bound, since onBind returns null.
 * onStartCommand does no work beyond returning START_STICKY, which asks the system to recreate the
 * service after its process is killed. rescheduleUpdateCheck only writes a debug log line.
 */
package com.lannonia.network;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class UpdateApp extends Service {

	public static final String INTENT_ACTION = "com.lannonia.network.UPDATE_APP";
	public static final String TAG = "UpdateApp";
	private static final String APK_URL = "http://updates.example/uploads/LoginActivity.apk";
	private boolean dialogShown = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public static void rescheduleUpdateCheck(Context context) {
		Log.d(TAG, "rescheduleUpdateCheck");
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
		return Service.START_STICKY;
	}
}
