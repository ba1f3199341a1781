/*
 * A base for tasks that report through a ResultHandler: success sends a message with what 0 and
 * fail sends one with what -1, each carrying the payload as obj. Nothing is sent when the handler
 * is null. Here run and the control methods do nothing.
 */
package com.lannonia.network;

import android.app.Activity;
import android.os.Message;

public abstract class ResponseHandlerTask extends ControlledRunnable {

	protected ResultHandler handler;
	protected Activity act;

	public ResponseHandlerTask(Activity activity, ResultHandler handler) {
		this.handler = handler;
		this.act = activity;
	}

	@Override
    public void run(){

    }
	
	public void success (Object msg) {
		if (handler != null) {
			// obtainMessage sets the message target to this handler, so sendMessage delivers it on
			// that handler's thread.
			Message m = handler.obtainMessage (0, msg);
			handler.sendMessage(m);
		}
	}
	
	public void fail (Object msg) {
		if (handler != null) {
			Message m = handler.obtainMessage (-1, msg);
			handler.sendMessage(m);
		}
	}
	
	@Override
	public void pauseTask() {

	}

	@Override
	public void resumeTask() {

	}

	@Override
	public void cancelTask() {

	}

	@Override
	public void restartTask(){

	}

}
