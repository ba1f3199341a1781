/*
 * Builds the geocoding request from a latitude and longitude, sends it through GetQueryMaker, and
 * hands the JSON reply to GetAdressParser.
 */
package com.talrolor.network.tasks.getadress;

import android.app.Activity;

import com.lannonia.network.GetQueryMaker;

public class GetAdressSetup {

    /* Google geocoding endpoint used to look up an address. */
    private static final String  getAdressPath       = "https://maps.googleapis.com/maps/api/geocode/json?latlng=";

    public Activity act;

    public GetAdressSetup(Activity activity) {
        this.act = activity;
    }

    public String doGetAdressQuery(String latitude, String longitude) {
        // The query has the form latlng=lat,lng followed by the key parameter, so 45.5 and 9.1
        // give latlng=45.5,9.1.
        return GetQueryMaker.doGetQuery(getAdressPath + latitude + "," + longitude +"&key=YOUR_API_KEY");
    }

    public String parseGetAdress(String json) {
        return new GetAdressParser(json).parseAdress();
    }

}
