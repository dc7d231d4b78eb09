/*
 * Holds a status value. readFrom reads a two-byte type, a one-byte version and a four-byte status,
 * ignores the first two, and returns a new message holding the status. The public constructor sets
 * the status to -1, and accept hands this message to a StatusVisitor.
 */
package com.cydavik.smartcard.impl.crp.V01_00;

import app.valneren.RewindableInputStream;
import com.cydavik.smartcard.impl.crp.Packet;
import java.io.IOException;

public final class StatusMessage implements Packet {

	private final int status;

	public StatusMessage() {
		this(-1);
	}

	private StatusMessage(int status) {
		this.status = status;
	}

	public final int getStatus() {
		return status;
	}

	@Override
	public final void accept(Object visitor) {
		((StatusVisitor) visitor).visit(this);
	}

	@Override
	public final Packet readFrom(RewindableInputStream in) throws IOException {
		int type = in.readShort();
		int version = in.read();
		int status = in.readInt();
		return new StatusMessage(status);
	}
}
