package com.cydavik.smartcard;

/**
 * Told when a reader is connected to the target.
 */
public interface ConnectListener {
	/**
	 * path names the reader that was connected.
	 */
	void onConnected(String path);
}
