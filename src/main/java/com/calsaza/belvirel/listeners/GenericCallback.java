package com.calsaza.belvirel.listeners;

/**
 * Used to report the completion of a time consuming task.
 */

public interface GenericCallback {
	/**
	 * To be executed on success of task
	 */
	void success();

	/**
	 * To be executed on error in task
	 */
	void error();
}
