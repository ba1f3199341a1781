/*
 * Builds the elevation request for one location, sends it through GetQueryMaker, and passes the
 * JSON reply to GetElevationParser, which yields the elevation text or null.
 */
package com.talrolor.network.tasks.getadress;

import android.app.Activity;

import com.lannonia.network.GetQueryMaker;

public class GetElevationSetup {

    /* Google elevation endpoint used to look up the elevation of a location. */
    private static final String getElevationPath = "https://maps.googleapis.com/maps/api/elevation/json?locations=";

    public Activity act;

    public GetElevationSetup(Activity activity) {
        this.act = activity;
    }

    public String doGetElevationQuery(String latitude, String longitude) {

        // The location goes in as locations=lat,lng, the single-point form of the parameter.
        return GetQueryMaker.doGetQuery(getElevationPath + latitude + "," + longitude +"&key=YOUR_API_KEY");
    }

    public String parseGetElevation(String json) {
        return new GetElevationParser(json).parseElevation();
    }
}
