package com.belvirel.core.api;

import android.util.Log;

/**
 * Verbose logging gated by an instance flag. It is off by default, so nothing is logged until
 * setEnabled(true).
 */
public class Logger {

	private boolean enabled = false;

	public boolean isEnabled() {

		return enabled;
	}

	public void setEnabled(boolean enabled) {

		this.enabled = enabled;
	}

	/**
	 * Print out a statement if logging is enabled.
	 *
	 * @param tag
	 *            Tag that describes the log call.
	 * @param msg
	 *            Message to log.
	 */
	public void log(String tag, String msg) {

		if (enabled) {

			Log.v(tag, msg);
		}
	}
}
