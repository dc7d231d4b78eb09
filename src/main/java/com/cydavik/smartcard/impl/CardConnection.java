package com.cydavik.smartcard.impl;

import java.security.NoSuchAlgorithmException;

import javax.smartcardio.CardException;
import javax.smartcardio.TerminalFactory;

import com.cydavik.smartcard.SmartCardException;

/**
 * Access to the PC/SC readers of this machine.
 */
public final class CardConnection {
	private CardConnection() {
	}

	/**
	 * The PC/SC factory; throws NO_ACCESS when there is no PC/SC provider or its service (pcscd)
	 * can't be reached.
	 */
	public static CardFactory createFactory() throws SmartCardException {
		TerminalFactory factory = TerminalFactory.getDefault();
		// The default factory has type "None" when no PC/SC provider could be set up.
		if ("None".equals(factory.getType())) {
			throw new SmartCardException(SmartCardException.ErrorCode.NO_ACCESS, whyNone());
		}
		try {
			// Listing once makes sure the PC/SC service answers now rather than at the first poll.
			factory.terminals().list();
		} catch (CardException e) {
			throw new SmartCardException(SmartCardException.ErrorCode.NO_ACCESS, e);
		}
		return new CardFactory(factory);
	}

	/**
	 * Why the default factory is "None": it is chosen once per program, so asking PC/SC again
	 * gives the reason, such as SCARD_E_NO_SERVICE when pcscd isn't running.
	 */
	private static Exception whyNone() {
		try {
			// If this succeeds now, the service came up after the default factory was chosen.
			TerminalFactory.getInstance("PC/SC", null);
			return new CardException("PC/SC was not available when this program first asked for it");
		} catch (NoSuchAlgorithmException e) {
			// Its cause carries the PC/SC reason.
			return e;
		}
	}
}
