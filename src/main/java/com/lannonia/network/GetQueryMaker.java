/*
 * Performs a blocking HTTP GET and returns the response body as a UTF-8 string, or null when the
 * body is empty or any step throws. Errors are printed and logged rather than thrown, so callers
 * must treat null as failure.
 */
package com.lannonia.network;

import android.util.Log;

import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;

public class GetQueryMaker {
    public static String doGetQuery(String url) {
        // A new client per call, closed with its connections when the call ends.
        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(url);
            // A JSON content type is sent even though a GET carries no body here.
            httpGet.setHeader("Content-Type", "application/json;charset=UTF-8");
            ClassicHttpResponse response = httpclient.execute(httpGet);
            String resp = EntityUtils.toString(response.getEntity(), "UTF-8");
            // The status code is not checked, so an error status that has a non-empty body is
            // returned just like a success.
            if (resp != null && resp.length() > 0 && !"".equals(resp)) {
                return resp;
            }
        } catch (Exception e) {
            String error = e.getMessage();
            if (error == null) {
                // A fixed text is used when the exception carries no message.
                error = "Exception in Making Query";
            }
            e.printStackTrace();
            Log.d("Error", error);
        }
        return null;
    }
}
