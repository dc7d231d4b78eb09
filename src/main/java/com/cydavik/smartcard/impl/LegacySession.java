package com.cydavik.smartcard.impl;

import java.io.ByteArrayOutputStream;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Session of a T=0 card: answers the card gives in parts (61xx) are fetched with GET RESPONSE,
 * and a command with the wrong Le (6Cxx) is sent again with the Le the card asks for.
 */
public final class LegacySession implements CardSession {
	/** GET RESPONSE rounds at most, so a card that keeps saying 61xx can't hold us forever. */
	private static final int MAX_PARTS = 256;

	private final CardChannel channel;

	public LegacySession(CardChannel channel) {
		this.channel = channel;
	}

	@Override
	public byte[] transmit(byte[] command) throws CardException {
		CommandAPDU apdu = new CommandAPDU(command);
		ResponseAPDU response = channel.transmit(apdu);
		// 6Cxx: resent with Le taken from SW2, so SW 6C 10 resends with Le 16.
		if (response.getSW1() == 0x6C) {
			response = channel.transmit(new CommandAPDU(apdu.getCLA(), apdu.getINS(), apdu.getP1(),
					apdu.getP2(), apdu.getData(), length(response.getSW2())));
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		// 61xx: the data so far is kept and GET RESPONSE asks for SW2 more bytes; after MAX_PARTS
		// the last answer is returned as it is.
		for (int i = 0; response.getSW1() == 0x61 && i < MAX_PARTS; i++) {
			answer.writeBytes(response.getData());
			response = channel.transmit(new CommandAPDU(0x00, 0xC0, 0x00, 0x00, length(response.getSW2())));
		}
		// The last answer goes in whole, its status word included.
		answer.writeBytes(response.getBytes());
		return answer.toByteArray();
	}

	/** The length in SW2; 00 means 256. */
	private static int length(int sw2) {
		return sw2 == 0 ? 256 : sw2;
	}
}
