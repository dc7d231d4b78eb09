package com.cydavik.smartcard;

/**
 * Told when the connection of a reader to the target is lost.
 */
public interface ErrorListener {
	/**
	 * cause is why the connection was lost.
	 */
	void onError(Exception cause);
}
