/*
 * Posts the login form and maps the reply to one of the CODE_ constants. A reply without a session
 * cookie returns CODE_RETRY_ONCE without being parsed. Otherwise TTLoginParser decides the status.
 * The cookie is stored for the activity only on CODE_SUCCESS, which is where later requests such
 * as the graphics query read it from.
 */
package com.talrolor.network.tasks.login;

import android.app.Activity;

import com.lannonia.network.PostQueryMaker;
import com.lannonia.utils.TTSessionCookieManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;

public class TTLoginSetup {
	
	private static final String loginPath = "https://web.fleet-portal.example/GPS/MobileLoginServlet";
	
	/**
	 * Status codes read by LoginResponseHandlerTask: 0 success, 1 repeat once, 2 failure, 3 error.
	 */
	public static final int 
		CODE_ERROR = 3, 
		CODE_FAILURE = 2, 
		CODE_RETRY_ONCE = 1, 
		CODE_SUCCESS = 0;
	
	public Activity act;
	
	public TTLoginSetup(Activity _act) {
		act = _act;
	}
	
	public int doLoginQuery(String username, String password, String udid) {
        List<NameValuePair> nameValuePairs = new ArrayList< NameValuePair> ();
       
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("language", "bg"));
        nameValuePairs.add(new BasicNameValuePair("client", "android"));
        nameValuePairs.add(new BasicNameValuePair("version", "0.0.1"));
        nameValuePairs.add(new BasicNameValuePair("refererId", "exampleReferer"));
        nameValuePairs.add(new BasicNameValuePair("udid", udid));
        
        
        PostQueryMaker.PostQueryResponse response = PostQueryMaker.makeFullResponseUnencodedQuery(loginPath,
				nameValuePairs,null);
		if (response.sessionCookie == null) {
        	return CODE_RETRY_ONCE;
        }
		
        TTLoginParser parser = new TTLoginParser(response.response);
       
        int parserRes = parser.queryStatus();
        // A failed or erroring login leaves any previously stored cookie untouched.
        if (parserRes == CODE_SUCCESS)
        	TTSessionCookieManager.setSessionCookie(act, response.sessionCookie);
        
        return parserRes;
    }
}
