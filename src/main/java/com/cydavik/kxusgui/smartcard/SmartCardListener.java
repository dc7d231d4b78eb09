package com.cydavik.kxusgui.smartcard;

import nn.pp.common.Event2;

/**
 * Receives the events of the connected smart-card reader, by kind: connection, notification,
 * reader and card events. A listener overrides the ones it needs.
 */
public abstract class SmartCardListener {
	public void cardConnected(String cardName) {
	}

	public void connectionLost(Exception error) {
	}

	public void onNotification(Event2 event) {
	}

	/**
	 * The manager passes the CardStatus name here, not a reader reference. readerChanged gets it
	 * the same way.
	 */
	public void readerAdded(String readerReference) {
	}

	public void readerChanged(String readerReference) {
	}

	public void readerRemoved(String readerReference) {
	}

	public void cardAccessError() {
	}

	public void cardError(String readerReference) {
	}
}
