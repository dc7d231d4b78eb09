package com.cydavik.smartcard.impl;

import javax.smartcardio.CardChannel;

/**
 * Makes the session that talks to a card of a given protocol.
 */
public interface SessionFactory {
	/** The protocols, as Card.getProtocol() names them. */
	String[] CARD_TYPES = { "T=1", "T=0" };

	/**
	 * The session for a card of the given protocol, or null for an unknown one.
	 */
	CardSession createSession(String type, CardChannel channel);
}
