/*
 * Runs as a started, not bound, foreground service that turns GPS fixes into broadcasts inside the
 * app. Each start posts the ongoing notification, the first start also registers this object as
 * the GPS listener, and onDestroy unregisters it. onLocationChanged is the only place where data
 * leaves the service.
 */
package com.lannonia.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lannonia.talrolor.R;

/**
 * Foreground service that follows the device's GPS and broadcasts every fix as
 * "mokobi.LOCATIONGPSHANDLER" with the double extras LATITUDE, LONGITUDE and the float ACCURACY.
 * It may be started many times; updates are requested once.
 */
public class GPSLogSenderService extends Service implements LocationListener {

    public static final String ACTION_LOCATION = "mokobi.LOCATIONGPSHANDLER";
    private static final String CHANNEL_ID = "GPSLog";
    private static final int NOTIFICATION_ID = 153;

    /**
     * Non-null exactly while updates are registered, so it also serves as the check that blocks a
     * second registration on repeated starts.
     */
    private LocationManager locationManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must follow every startForegroundService call within a few seconds.
        startForeground(NOTIFICATION_ID, buildNotification());
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Asks for at most one fix per 1000 ms with no minimum distance, so fixes keep coming
            // even when the device does not move. Callbacks use the main thread's looper, because
            // onStartCommand runs there. Throws SecurityException if location permission is
            // missing.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        }
        // START_STICKY has the system restart the service after it is killed, with a null intent,
        // which this method does not read.
        return START_STICKY;
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel with an existing id does not add a second channel, so running
            // this on every start still leaves one.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "GPS channel", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.exclamation_mark)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.gps_tracking_on))
                .setOngoing(true)
                .build();
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent(ACTION_LOCATION);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra("LATITUDE", location.getLatitude());
        intent.putExtra("LONGITUDE", location.getLongitude());
        // getAccuracy returns a float, hence the float extra.
        intent.putExtra("ACCURACY", location.getAccuracy());
        sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, never bind to it.
        return null;
    }
}
