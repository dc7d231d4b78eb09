package com.cydavik.smartcard.impl;

import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

/**
 * The PC/SC terminal factory through which the readers are reached.
 */
public final class CardFactory {
	/**
	 * Wrapped so callers see only its type and terminals.
	 */
	private final TerminalFactory factory;

	public CardFactory(TerminalFactory factory) {
		this.factory = factory;
	}

	public String getType() {
		return factory.getType();
	}

	public CardTerminals terminals() {
		return factory.terminals();
	}
}
