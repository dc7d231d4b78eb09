package com.cydavik.smartcard.impl;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

/**
 * Session of a T=1 card: APDUs go to the card as they are.
 */
public final class PcscSession implements CardSession {
	private final CardChannel channel;

	public PcscSession(CardChannel channel) {
		this.channel = channel;
	}

	@Override
	public byte[] transmit(byte[] command) throws CardException {
		// The answer's bytes include the status word.
		return channel.transmit(new CommandAPDU(command)).getBytes();
	}
}
