package com.lannonia.talrolor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.lannonia.constants.TTConstants;
import com.lannonia.holders.TTReportResponse;
import com.lannonia.holders.TTVehicle;
import com.lannonia.network.TTApiConnector;

import java.util.ArrayList;

/**
 * Base of the app's screens. Subclasses set their layout and then call initUI and initMechanics
 * themselves.
 */
public abstract class BaseActivity extends FragmentActivity {

    // the last day report, handed to VisualiseReportActivity
    public static TTReportResponse STATIC_FIELD_CURRENT_REPORT;

    /**
     * This screen itself; null until onCreate runs.
     */
    protected Context ctx;
    protected TTApiConnector apiConnector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = this;
        // Gets the application context, which outlives this screen.
        apiConnector = TTApiConnector.getInstance(getApplicationContext());
    }

    public abstract void initUI();

    public abstract void initMechanics();

    public void log(String message) {
        Log.d(getClass().getSimpleName(), message);
    }

    public void log(Exception e) {
        // getMessage may be null, and String.valueOf turns that into the text "null".
        Log.e(getClass().getSimpleName(), String.valueOf(e.getMessage()), e);
    }

    /**
     * Opens a fresh login screen in place of the whole task, so repeated calls leave one login
     * screen.
     */
    public void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Clears the whole back stack, so Back from the login screen does not return to an older
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * mode: 1 day report, 2 month report, 3 start/end range. The report screen checks both values.
     */
    public void startDailyReportActivity(int mode, ArrayList<TTVehicle> vehicles) {
        // Both static values must be set before the start, because ReportActivity reads them. The
        // list is passed as given, not copied.
        TTConstants.REPORT_MODE = mode;
        TTConstants.trucksArray = vehicles;
        startActivity(new Intent(this, ReportActivity.class));
    }
}
