package com.cydavik.kxusgui.service;

import nn.pp.rccore.ConnectionException;

/**
 * Thrown when a service or DBus error occurred.
 *
 */
public final class ServiceException extends ConnectionException {

	/**
	 * Extends ConnectionException, so handlers that catch ConnectionException also catch this.
	 */
	public ServiceException() {
		super();
	}

	public ServiceException(final String message) {
		super(message);
	}

	public ServiceException(final Throwable cause) {
		super(cause);
	}
}
