/*
 * Reads the formatted address out of a geocoding JSON reply, first checking that the status is OK
 * and then taking the first entry of results. Any parse failure, a non-OK status included, is
 * logged and gives null.
 */
package com.talrolor.network.tasks.getadress;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAdressParser {

    String response;

    public GetAdressParser(String response) {
        this.response = response;
    }

    /**
     * The formatted address of the first result, or null when the request failed.
     */
    public String parseAdress() {
        try {
            JSONObject jObject = new JSONObject(response);

            String status = jObject.getString("status");

            if (!status.equals("OK")) {
                // Thrown so that a non-OK status takes the same catch path as malformed JSON.
                throw new JSONException("Request not succesfull");
            }

            JSONObject jFormattedAdress = jObject.getJSONArray("results").getJSONObject(0);
            return jFormattedAdress.getString("formatted_address");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
