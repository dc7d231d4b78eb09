package com.cydavik.smartcard;

/**
 * Told of reader and card events while a reader is connected.
 */
public interface EventListener {
	/**
	 * path names the reader that went away.
	 */
	void onRemoved(String path);

	void onAccessError();

	void onCardError(String state);
}
