/*
 * An abstract Runnable that also carries the task-control methods, giving subclasses two monitor
 * objects and stop and finish flags to share.
 */
package com.lannonia.network;

public abstract class ControlledRunnable implements Runnable, TaskControllerInterface{

	protected final Object pauseController = new Object();
	protected final Object failController = new Object();
	protected boolean shouldStop = false;
	protected boolean hasFinished = false;
	
	public ControlledRunnable() {
	}

	public boolean getHasFinished(){
		return hasFinished;
	}
}
