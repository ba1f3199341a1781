/*
 * Looks up the address and then the elevation of one point and reports both together. run sends
 * the address query and parses it, then sends the elevation query and parses that. The first null
 * result at any step calls fail(null) and stops, so the elevation query is never sent when the
 * address step fails. On success both strings go into a Bundle under KEY_ADDRESS and
 * KEY_ELEVATION.
 */
package com.talrolor.network.tasks.getadress;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lannonia.network.ResponseHandlerTask;
import com.lannonia.network.ResultHandler;

public class GetAdressAndElevationResponseHandlerTask extends ResponseHandlerTask {

    public GetAdressAndElevationResponseHandlerTask(Activity act, ResultHandler rh, LatLng latlng) {
        super(act, rh);
        addresSetup = new GetAdressSetup(act);
        elevationSetup = new GetElevationSetup(act);
        this.latlng = latlng;
    }

    public static final String KEY_ADDRESS = "keyAddress";
    public static final String KEY_ELEVATION = "keyElevation";

    protected GetAdressSetup addresSetup;
    protected GetElevationSetup elevationSetup;
    protected LatLng latlng;

    @Override
    public void run() {

        String getResult = null;
        String address;
        String elevation;

        try {
            // Coordinates become strings by concatenation, so 45.5 is sent as "45.5"; only
            // IllegalArgumentException is caught.
            getResult = addresSetup.doGetAdressQuery(latlng.latitude + "", latlng.longitude + "");
        } catch (IllegalArgumentException iae) {
            // we have a problem
            Log.e("Get Data Error", iae.getMessage());
        }

        if (getResult == null) {
            fail(null);
            return;
        }

        address = addresSetup.parseGetAdress(getResult);

        if (address == null) {
            fail(null);
            return;
        }

        try {
            getResult = elevationSetup.doGetElevationQuery(latlng.latitude + "", latlng.longitude + "");
        } catch (IllegalArgumentException iae) {
            // we have a problem
            Log.e("Get Data Error", iae.getMessage());
            // getResult still holds the address response here, so it is reset to make the null
            // check below fail instead of parsing address JSON as elevation.
            getResult = null;
        }

        if (getResult == null) {
            fail(null);
            return;
        }

        elevation = elevationSetup.parseGetElevation(getResult);

        if (elevation == null) {
            fail(null);
            return;
        }

        Bundle b = new Bundle();
        b.putString(KEY_ADDRESS, address);
        b.putString(KEY_ELEVATION, elevation);

        success(b);
    }
}
