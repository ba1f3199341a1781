/*
 * Builds the directions request URL from two coordinates, sends it through GetQueryMaker and hands
 * the reply text to GetDirectionsParser.
 */
package com.talrolor.network.tasks.getdirections;

import android.app.Activity;

import com.google.android.gms.maps.model.LatLng;
import com.lannonia.holders.DirectionsResponse;
import com.lannonia.network.GetQueryMaker;

public class GetDirectionsSetup {

    /* Google directions endpoint used to find a driving route between two points. */
    private static final String getDirectionsPath = "https://maps.googleapis.com/maps/api/directions/json?origin=";

    public Activity act;

    public GetDirectionsSetup(Activity activity) {
        this.act = activity;
    }

    public String doGetDirectionsQuery(LatLng from, LatLng to) {
        // Coordinates are written as Java double text, origin first and destination second, so a
        // value below 0.001 in size prints in E notation such as 1.0E-4.
        return GetQueryMaker.doGetQuery(getDirectionsPath + from.latitude + "," + from.longitude
                + "&destination=" + to.latitude + "," + to.longitude + "&key=YOUR_API_KEY");
    }

    public DirectionsResponse parseGetDirections(String json) {
        return new GetDirectionsParser(json).parseDirections();
    }
}
