package com.talrolor.network.tasks.getdirections;

import com.google.android.gms.maps.model.LatLng;
import com.lannonia.holders.DirectionsResponse;

import java.util.ArrayList;

import org.json.JSONObject;

public class GetDirectionsParser {

    String response;

    public GetDirectionsParser(String response) {
        this.response = response;
    }

    /**
     * The first route's overview line and the distance of its first leg, or null when there is no
     * route (ZERO_RESULTS, an empty line) or the reply cannot be read.
     */
    public DirectionsResponse parseDirections() {
        try {
            JSONObject jObject = new JSONObject(response);

            if (!jObject.getString("status").equals("OK")) {
                return null;
            }

            JSONObject route = jObject.getJSONArray("routes").getJSONObject(0);
            ArrayList<LatLng> points = decodePolyline(route.getJSONObject("overview_polyline").getString("points"));
            if (points.isEmpty()) {
                return null;
            }
            // Takes the text form of the first leg's distance, already formatted with its unit,
            // for example "12.3 km".
            String distance = route.getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getString("text");
            return new DirectionsResponse(points, distance);
        } catch (Exception e) {
            // Catches every Exception, not only JSONException, so a polyline that ends mid-chunk
            // (charAt past the end) also yields null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Google's encoded polyline: each coordinate is the delta from the previous one, times 1e5,
     * zigzag-signed and written in 5-bit chunks offset by 63, low chunk first, 0x20 meaning more.
     */
    private ArrayList<LatLng> decodePolyline(String encoded) {
        ArrayList<LatLng> points = new ArrayList<LatLng>();
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int k = 0; k < 2; k++) {
                int b, shift = 0, result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Undoes the zigzag sign: result 3 gives ~1 = -2, and result 4 gives 2; the low
                // bit carries the sign.
                delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // lat and lng are running sums in 1e-5 degree units, so 3850000 becomes 38.5 degrees.
            points.add(new LatLng(lat / 1E5, lng / 1E5));
        }
        return points;
    }
}
