package com.cydavik.kxusgui.model;

/**
 * Immutable snapshot of a connection: connected, still connecting, or failed with an error.
 */
public final class ConnectionState {
	private final boolean connected;
	private final boolean connecting;
	private final boolean error;

	/**
	 * The three flags are independent; nothing stops more than one from being true.
	 */
	public ConnectionState(final boolean connected, final boolean connecting, final boolean error) {
		this.connected = connected;
		this.connecting = connecting;
		this.error = error;
	}

	public final boolean isConnected() {
		return connected;
	}

	public final boolean isConnecting() {
		return connecting;
	}

	public final boolean hasError() {
		return error;
	}
}
