/*
 * Extracts the elevation of the first result from an elevation service JSON reply. It returns null
 * when the status is not OK, the results array is empty, or a key is missing.
 */
package com.talrolor.network.tasks.getadress;

import org.json.JSONException;
import org.json.JSONObject;

public class GetElevationParser {

    String response;

    public GetElevationParser(String response) {
        this.response = response;
    }

    public String parseElevation() {
        try {
            JSONObject jObject = new JSONObject(response);

            String status = jObject.getString("status");

            if (!status.equals("OK")) {
                throw new JSONException("Request not succesfull");
            }

            JSONObject jResult = jObject.getJSONArray("results").getJSONObject(0);
            // getString turns the numeric elevation into its decimal text.
            return jResult.getString("elevation");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
