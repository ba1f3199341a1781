/*
 * Looks up the address of one point in a single run. It queries, parses, and reports the address
 * string through success, or calls fail(null) when the query gives no response or the parser
 * returns null.
 */
package com.talrolor.network.tasks.getadress;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lannonia.network.ResponseHandlerTask;
import com.lannonia.network.ResultHandler;

public class GetAdressResponseHandlerTask extends ResponseHandlerTask {

    public GetAdressResponseHandlerTask(Activity act, ResultHandler rh, LatLng latlng) {
        super(act, rh);
        setup = new GetAdressSetup(act);
        this.latlng = latlng;
    }

    protected GetAdressSetup setup;
    protected LatLng latlng;

    @Override
    public void run() {

        String getResult = null;
        String address;

        try {
            // Only IllegalArgumentException is caught; it is logged and leaves getResult null,
            // which the next check turns into a failure.
            getResult = setup.doGetAdressQuery(latlng.latitude + "", latlng.longitude + "");
        } catch (IllegalArgumentException iae) {
            // we have a problem
            Log.e("Get Data Error", iae.getMessage());
        }

        if (getResult == null) {
            fail(null);
            return;
        }

        address = setup.parseGetAdress(getResult);

        if (address == null) {
            fail(null);
            return;
        }

        success(address);
    }
}
