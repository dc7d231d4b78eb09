package com.cydavik.smartcard;

/**
 * The device speaks another version of the card reader protocol.
 */
public final class IncompatibleProtocolException extends SmartCardException {
	/**
	 * Made with a message only, so getErrorCode returns null for it.
	 */
	public IncompatibleProtocolException(String message) {
		super(message);
	}
}
