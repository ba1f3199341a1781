/*
 * An Android Handler that sends messages with what 0 to onSuccess and any other what to onFailure,
 * passing obj.
 */
package com.lannonia.network;

import android.os.Handler;
import android.os.Message;

public abstract class ResultHandler extends Handler {

	@Override
	public void handleMessage (Message msg) {
		if (msg.what != 0) {
			onFailure (msg.obj);
		} else {
			onSuccess (msg.obj);
		}
	}
	
	public abstract void onSuccess (Object obj);
	public abstract void onFailure (Object obj);
}
