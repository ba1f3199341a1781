/*
 * Sends HTTP POST requests with either form-encoded pairs or a JSON object and returns the body,
 * or the body plus a session cookie. The public methods only build the entity and pick the content
 * type; every path ends in makeFullResponseQuery, which opens a new client per request, posts, and
 * closes the client. Failures at any layer become null rather than exceptions, so callers must
 * check for null.
 */
package com.lannonia.network;

import android.util.Log;

import com.lannonia.talrolor.TalroLorApplication;

import java.nio.charset.Charset;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.io.Closer;
import org.json.JSONObject;

public class PostQueryMaker {

	private static final String TAG = "PostQueryMaker";

	/**
	 * Carries the body text and, when the server sent Set-Cookie, just its name=value part;
	 * sessionCookie stays null otherwise.
	 */
	public static class PostQueryResponse {
		public String response;
		public String sessionCookie;
	}


	/**
	 * Returns only the body; a non-null sessionCookie is sent as the Cookie header.
	 */
	public static String makeUnencodedQuery(String url, List<NameValuePair> nameValuePairs, String sessionCookie) {
		try {
			// Building the entity can throw, which is caught below and returned as null.
			HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
			return makeQuery(url, entity, "application/x-www-form-urlencoded;charset=UTF-8", sessionCookie);
		} catch (Exception e) {
			Logger.getLogger(PostQueryMaker.class.getName()).log(Level.SEVERE,
					null, e);
			return null;
		}
	}

	public static PostQueryResponse makeFullResponseUnencodedQuery(String url, List<NameValuePair> nameValuePairs, String sessionCookie) {
		try {
			HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs);
			return makeFullResponseQuery(url, entity, "application/x-www-form-urlencoded;charset=UTF-8", sessionCookie);
		} catch (Exception e) {
			Logger.getLogger(PostQueryMaker.class.getName()).log(Level.SEVERE,
					null, e);
			return null;
		}
	}

	/**
	 * Sends no cookie, though a Set-Cookie in the reply is still stored as the user token.
	 */
	public static String makeJSONQuery(String url, JSONObject jsonObject) {
		try {
			HttpEntity entity = new StringEntity(jsonObject.toString(), Charset.forName("UTF-8"));
			return makeQuery(url, entity, "application/json;charset=UTF-8");
		} catch (Exception e) {
			Logger.getLogger(PostQueryMaker.class.getName()).log(Level.SEVERE,
					null, e);
			return null;
		}
	}

	/**
	 * Passes a null cookie, so no Cookie header is added.
	 */
	private static String makeQuery(String url, HttpEntity entity, String contentType) {
		PostQueryResponse response = makeFullResponseQuery(url, entity, contentType, null);
		if (response == null) {
			return null;
		}
		return response.response;
	}
	private static String makeQuery(String url, HttpEntity entity, String contentType, String sessionCookie) {
		PostQueryResponse response = makeFullResponseQuery(url, entity, contentType, sessionCookie);
		if (response == null) {
			return null;
		}
		return response.response;
	}
	/**
	 * Returns null on an exception, an error status or an empty body, so an empty success body is
	 * reported like a failure.
	 */
	private static PostQueryResponse makeFullResponseQuery(String url, HttpEntity entity, String contentType, String sessionCookie) {
		// A fresh client per request, closed in the finally block on every path, including the
		// early return on an error status.
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpPost httpPost = new HttpPost(url);

		try {
			// Add data
			httpPost.setEntity(entity);

			// set headers
			httpPost.setHeader("Content-Type",contentType);

			// A null cookie simply leaves the header out.
			if (sessionCookie != null) {
				httpPost.setHeader("Cookie", sessionCookie);
			}

			// Execute HTTP Post Request
			Log.d(TAG, url);
			ClassicHttpResponse response = httpclient.execute(httpPost);
			// An error status is a failure, whatever its body.
			if (response.getCode() >= 400) {
				return null;
			}

			PostQueryResponse queryResponse = new PostQueryResponse();
			String resp = EntityUtils.toString(response.getEntity(),"UTF-8");
			if (resp != null && resp.length() > 0 && !"".equals(resp)) {
				// The cookie is read only when the body is non-empty, so a reply with Set-Cookie
				// but an empty body stores no token.
				Header cookieHeader = response.getFirstHeader("Set-Cookie");
				if (cookieHeader != null) {
					String headerValue = cookieHeader.getValue();
					if (headerValue != null && headerValue.length() > 0) {
						// Keep only the name=value part, before any cookie attributes
						int separator = headerValue.indexOf(';');
						// For example, "SID=abc; Path=/" becomes "SID=abc", while a value without
						// ';' is kept whole.
						queryResponse.sessionCookie = separator >= 0 ? headerValue.substring(0, separator) : headerValue;
						// Side effect on shared application state: each successful reply that
						// carries a cookie replaces the user token held by the app's SDK object.
						TalroLorApplication.app().getIGSdk().setUserToken(queryResponse.sessionCookie);
						Log.i(TAG, "Header Value received");
					}
				}
				queryResponse.response = resp;
				return queryResponse;

			}
		} catch (Exception e) {
			Log.e(TAG, "", e );
		} finally {
			Closer.closeQuietly(httpclient);
		}

		// Reached after an exception or an empty body.
		return null;
		
	}
}
