/*
 * Looks up the elevation of one point. run sends the elevation query, parses the reply, and passes
 * the elevation string to success, or calls fail(null) when either step gives null.
 */
package com.talrolor.network.tasks.getadress;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lannonia.network.ResponseHandlerTask;
import com.lannonia.network.ResultHandler;

import java.util.ArrayList;

public class GetElevationResponseHandlerTask extends ResponseHandlerTask {

    public GetElevationResponseHandlerTask(Activity act, ResultHandler rh, LatLng latlng) {
        super(act, rh);
        setup = new GetElevationSetup(act);
        this.latlng = latlng;
    }

    protected GetElevationSetup setup;
    protected LatLng latlng;

    protected ArrayList<String> adressInfo;

    @Override
    public void run() {

        String getResult = null;
        String elevation;

        try {
            // Latitude and longitude are sent as their default double text; an
            // IllegalArgumentException is logged and leaves getResult null, so the check below
            // fails the task.
            getResult = setup.doGetElevationQuery(latlng.latitude + "", latlng.longitude + "");
        } catch (IllegalArgumentException iae) {
            // we have a problem
            Log.e("Get Data Error", iae.getMessage());
        }

        if (getResult == null) {
            fail(null);
            return;
        }

        elevation = setup.parseGetElevation(getResult);

        if (elevation == null) {
            fail(null);
            return;
        }

        success(elevation);
    }
}
