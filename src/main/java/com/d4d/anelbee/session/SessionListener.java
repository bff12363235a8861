/*
 * Callbacks for session state codes and log lines from SessionController.
 */
package com.d4d.anelbee.session;

public interface SessionListener {
	
	public void onStateChanged(int state);
	public void onLogMessage(String msg);
}
