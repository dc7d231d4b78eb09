package com.cydavik.smartcard.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * The smart-card readers of this machine.
 */
public final class ReaderRegistry {
	public ReaderRegistry() {
	}

	/**
	 * The names of the readers PC/SC lists; empty when PC/SC can't be reached.
	 */
	public static List<String> listReaders() {
		try {
			List<String> names = new ArrayList<String>();
			// Uses the default factory directly, not a CardFactory.
			for (CardTerminal terminal : TerminalFactory.getDefault().terminals().list()) {
				names.add(terminal.getName());
			}
			return names;
		} catch (CardException e) {
			// A PC/SC failure gives an empty list, the same as having no readers.
			return Collections.emptyList();
		}
	}

	/**
	 * The reader of that name, or null when the factory doesn't list it.
	 */
	public CardTerminal find(CardFactory factory, String name) throws CardException {
		for (CardTerminal terminal : factory.terminals().list()) {
			// Exact, case-sensitive match; the first reader of that name wins.
			if (terminal.getName().equals(name)) {
				return terminal;
			}
		}
		return null;
	}
}
