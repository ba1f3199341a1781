/*
 * Runs a login attempt through TTLoginSetup and reports the outcome through success or fail. A
 * reply without a session cookie earns exactly one repeat attempt, and anything but success on
 * that second try is treated as failure.
 */
package com.talrolor.network.tasks.login;

import android.app.Activity;
import android.util.Log;

import com.lannonia.network.ResponseHandlerTask;
import com.lannonia.network.ResultHandler;

public class LoginResponseHandlerTask extends ResponseHandlerTask {
	protected String username, password;
	protected TTLoginSetup setup;
	protected String UUID;
	
	public LoginResponseHandlerTask(Activity _act, ResultHandler _handler, String _username, String _password, String _uuid) {
		super(_act, _handler);
		
		setup = new TTLoginSetup(_act);
			
		username = _username;
		password = _password;
		
		UUID = _uuid;
	}
	
	
	@Override
	public void run() {
		int res = tryAuthenticate(username, password, UUID);
		
		switch (res) {
			case TTLoginSetup.CODE_SUCCESS:
				success(null);
				break;
			case TTLoginSetup.CODE_RETRY_ONCE:
				// no session cookie came back, so the login is attempted once more
				res = tryAuthenticate(username, password, UUID);

				if (res == TTLoginSetup.CODE_SUCCESS) {
					success(null);
				} else {
					fail("ERR");
					fail(null);
				}
				break;
			case TTLoginSetup.CODE_ERROR:
				fail("ERR");
				fail(null);
				break;
			// CODE_FAILURE, including exceptions turned into it by tryAuthenticate, and any
			// unknown code end here.
			default:
				fail(null);
				break;
		}
	}
	
	/**
	 * Logs any exception from the login query and converts it to CODE_FAILURE, so run receives a
	 * status code instead of an exception.
	 */
	public int tryAuthenticate(String username, String password, String udid) {
		int res = TTLoginSetup.CODE_FAILURE;
		
		try {
			res = setup.doLoginQuery(username, password, udid);
		} catch (Exception e) {
			Log.e("Login Error", e.getMessage(), e);
			res = TTLoginSetup.CODE_FAILURE;
		}
		
		return res;
	}

}
