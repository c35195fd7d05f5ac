/*
 * Callback run when reading a detector frame fails.
 */
package com.norvirix.treasuremonitor;

public interface IsConnectedListener {

	void onDisconnect();
}
