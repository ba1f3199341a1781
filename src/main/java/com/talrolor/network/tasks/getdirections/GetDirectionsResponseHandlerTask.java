/*
 * Runs a directions lookup between two points and reports either a DirectionsResponse through
 * success or a failure with no message. GetDirectionsSetup does the HTTP query and the parsing;
 * this task only decides which outcome to report.
 */
package com.talrolor.network.tasks.getdirections;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lannonia.holders.DirectionsResponse;
import com.lannonia.network.ResponseHandlerTask;
import com.lannonia.network.ResultHandler;

public class GetDirectionsResponseHandlerTask extends ResponseHandlerTask {

    public GetDirectionsResponseHandlerTask(Activity act, ResultHandler rh, LatLng from, LatLng to) {
        super(act, rh);
        setup = new GetDirectionsSetup(act);
        this.from = from;
        this.to = to;
    }

    protected GetDirectionsSetup setup;
    protected LatLng from;
    protected LatLng to;

    @Override
    public void run() {

        String getResult = null;
        DirectionsResponse directions;

        try {
            // An IllegalArgumentException from the query is logged and leaves getResult null, so
            // it ends in the same failure as having no reply.
            getResult = setup.doGetDirectionsQuery(from, to);
        } catch (IllegalArgumentException iae) {
            // we have a problem
            Log.e("Get Data Error", iae.getMessage());
        }

        if (getResult == null) {
            fail(null);
            return;
        }

        directions = setup.parseGetDirections(getResult);

        // Null here covers a non-OK status, an empty route line and unreadable JSON alike.
        if (directions == null) {
            fail(null);
            return;
        }

        success(directions);
    }
}
