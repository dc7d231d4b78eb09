package com.cydavik.smartcard.impl.crp;

import java.io.IOException;

import app.valneren.RewindableInputStream;

/**
 * A message of the card reader protocol.
 */
public interface Packet {
	/**
	 * Hands this packet to the visitor of its kind.
	 */
	void accept(Object visitor);

	/**
	 * Reads a packet of this kind from the stream.
	 */
	Packet readFrom(RewindableInputStream in) throws IOException;
}
