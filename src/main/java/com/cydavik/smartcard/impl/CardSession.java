package com.cydavik.smartcard.impl;

import javax.smartcardio.CardException;

/**
 * Relays command APDUs to one card.
 */
public interface CardSession {
	/**
	 * Sends the command APDU to the card and returns its whole answer, status word included.
	 */
	byte[] transmit(byte[] command) throws CardException;
}
