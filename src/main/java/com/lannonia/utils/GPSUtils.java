/*
 * Checks whether the GPS or the network location provider is on. Only when both are off does it
 * show a dialog whose single button opens the system location settings.
 */
package com.lannonia.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

public class GPSUtils {

    @SuppressWarnings("Convert2Lambda")
    public static void enableLocationServices(final Context context) {
        LocationManager service = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean enabledGPS = false;
        boolean enabledWiFi;
        // If the first check throws, enabledGPS stays false and the network flag is set false, so
        // the dialog is shown; if only the second throws, the GPS result still counts.
        try {
            enabledGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
            enabledWiFi = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            enabledWiFi = false;
        }
        if (!enabledGPS && !enabledWiFi) {
            Dialog dialog = new AlertDialog.Builder(context)
                    .setMessage("Location services not enabled. Please activate them to use the application!")
                    .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            context.startActivity(myIntent);
                        }
                    }).create();
            // Outside touches do not close the dialog, so the prompt stays up until the user
            // presses the button or goes back.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

}
