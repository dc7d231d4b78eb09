package com.cydavik.kxusgui.smartcard;

import com.cydavik.smartcard.ConnectListener;
import com.cydavik.smartcard.ErrorListener;
import com.cydavik.smartcard.EventListener;

import nn.pp.common.Event2;
import nn.pp.common.StatusListener;

/**
 * A listener for all four kinds of reader events, with empty bodies.
 */
public abstract class SmartCardAdapter implements ConnectListener, StatusListener, EventListener, ErrorListener {
	/**
	 * Every method is empty, so a subclass overrides only the events it handles.
	 */
	@Override
	public void onConnected(String path) {
	}

	@Override
	public void onError(Exception cause) {
	}

	@Override
	public void onStatus(Event2 event) {
	}

	@Override
	public void onRemoved(String path) {
	}

	@Override
	public void onAccessError() {
	}

	@Override
	public void onCardError(String state) {
	}
}
