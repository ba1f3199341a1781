/*
 * The control operations a task exposes: pause, resume, cancel and restart.
 */
package com.lannonia.network;

public interface TaskControllerInterface {

	void pauseTask();
	
	void resumeTask();
	
	void cancelTask();

	void restartTask();
	
}
