package com.cydavik.smartcard;

/**
 * Receives the events of a connected reader.
 */
public interface SmartCardTarget {
	/**
	 * A card status, as the name of a CardStatus.
	 */
	void notifyStatus(String status);

	/**
	 * A notification the device sent about the reader's connection, by code and severity.
	 */
	void notifyEvent(int code, int severity);

	/**
	 * reader is the name matched against the names PC/SC lists.
	 */
	void connected(String reader);

	void connectionLost(Exception cause);

	void readerRemoved(String reader);

	void cardError(String reader);
}
