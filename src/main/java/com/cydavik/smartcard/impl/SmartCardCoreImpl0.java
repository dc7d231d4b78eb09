/*
 * Builds a reader registry, card factory and session factory once and combines them into one
 * CardConfig shared by every connection. Each connect call creates a new CardConnectionImpl.
 * connect and connectSwapped differ only in which of two constructor positions receives the key,
 * the other getting null.
 */
package com.cydavik.smartcard.impl;

import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import com.cydavik.smartcard.SmartCardApi;
import com.cydavik.smartcard.SmartCardConnection;
import com.cydavik.smartcard.SmartCardException;

public class SmartCardCoreImpl0 implements SmartCardApi {
	private final ReaderRegistry registry;
	private final CardFactory factory;
	private final SessionFactory sessionFactory;
	private final CardConfig cardConfig;
	/**
	 * Null until setSocketFactory is called. It is read when each connection is created, so it
	 * must be set before connect to apply to that connection.
	 */
	private SSLSocketFactory socketFactory;

	@Override
	public final void setSocketFactory(SSLSocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	public SmartCardCoreImpl0() throws SmartCardException {
		this.registry = new ReaderRegistry();
		this.factory = CardConnection.createFactory();
		this.sessionFactory = new DefaultSessionFactory();
		this.cardConfig = new CardConfig(this.registry, this.factory,
				this.sessionFactory);
	}

	@Override
	public final List<String> listReaders() {
		// Uses the static ReaderRegistry.listReaders rather than the registry field.
		return ReaderRegistry.listReaders();
	}

	@Override
	public final SmartCardConnection connectSwapped(final String host,
			final String reader, final int port, final boolean secure,
			final int timeout, final int slot, final String key,
			final String options) {
		return new CardConnectionImpl(host, reader, port, secure, timeout, slot, null,
				key, options, this.cardConfig, this.socketFactory);
	}

	@Override
	public final SmartCardConnection connect(final String host, final String reader,
			final int port, final boolean secure, final int timeout,
			final int slot, final String key, final String options) {
		return new CardConnectionImpl(host, reader, port, secure, timeout, slot, key,
				null, options, this.cardConfig, this.socketFactory);
	}

}
