/*
 * Guards the smart-card service behind runtime and operating-system checks, then forwards every
 * SmartCardApi call unchanged to an implementation loaded by class name. The constructor throws
 * SmartCardException with UNSUPPORTED_JRE or UNSUPPORTED_OS before anything is loaded, so no
 * instance exists on an unsupported platform.
 */
package com.cydavik.smartcard.impl;

import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import com.cydavik.smartcard.SmartCardApi;
import com.cydavik.smartcard.SmartCardConnection;
import com.cydavik.smartcard.SmartCardException;
import com.cydavik.smartcard.SmartCardException.ErrorCode;
import com.cydavik.smartcard.SmartCardLoader;

import nn.pp.app.JavaRuntime;
import nn.pp.app.OsCheck;

public class SmartCardCoreImpl implements SmartCardApi {
	private final SmartCardApi delegate;

	/**
	 * Forwarded unchanged; the delegate decides when the factory takes effect.
	 */
	@Override
	public final void setSocketFactory(SSLSocketFactory socketFactory) {
		delegate.setSocketFactory(socketFactory);
	}

	public SmartCardCoreImpl() throws SmartCardException {
		if (!JavaRuntime.getInstance().isSupported())
			throw new SmartCardException(ErrorCode.UNSUPPORTED_JRE);
		if (OsCheck.isUnsupported())
			throw new SmartCardException(ErrorCode.UNSUPPORTED_OS);
		// The class is named as a string and resolved at run time by SmartCardLoader. A null
		// result would make every later call throw NullPointerException.
		this.delegate = SmartCardLoader.load("com.cydavik.smartcard.impl.SmartCardCoreImpl0");
	}

	@Override
	public final List<String> listReaders() {
		return this.delegate.listReaders();
	}

	@Override
	public final SmartCardConnection connectSwapped(final String host,
			final String reader, final int port, final boolean secure,
			final int timeout, final int slot, final String key,
			final String options) {
		return this.delegate.connectSwapped(host, reader, port, secure, timeout, slot,
				key, options);
	}

	@Override
	public final SmartCardConnection connect(final String host, final String reader,
			final int port, final boolean secure, final int timeout,
			final int slot, final String key, final String options) {
		return this.delegate.connect(host, reader, port, secure, timeout, slot, key,
				options);
	}

}
