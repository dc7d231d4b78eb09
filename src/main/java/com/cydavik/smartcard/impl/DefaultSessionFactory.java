/*
 * Maps a card type to a session: the first CARD_TYPES entry gives PcscSession, the second
 * LegacySession, and anything else null.
 */
package com.cydavik.smartcard.impl;

import javax.smartcardio.CardChannel;

public final class DefaultSessionFactory implements SessionFactory {
	@Override
	public final CardSession createSession(final String type,
			final CardChannel channel) {
		if (CARD_TYPES[0].equals(type)) {
			return new PcscSession(channel);
		} else {
			return CARD_TYPES[1].equals(type) ? new LegacySession(channel) : null;
		}
	}
}
