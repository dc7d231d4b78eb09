package com.cydavik.smartcard;

import java.io.IOException;

/**
 * The connection of one reader to the target, made by SmartCardApi.connect.
 */
public interface SmartCardConnection {
	/**
	 * Connects the reader to the target; its events go to the target given.
	 */
	void start(SmartCardTarget target) throws IOException, SmartCardException;

	/**
	 * Lets the target see the card removed and inserted again.
	 */
	void reinsertCard() throws IOException;

	/**
	 * Declares no checked exception, so a failure while closing never reaches the caller.
	 */
	void close();
}
