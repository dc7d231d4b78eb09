package com.cydavik.smartcard.impl;

/**
 * What a reader connection needs: the readers, the PC/SC factory and the card sessions.
 */
public final class CardConfig {
	private final ReaderRegistry registry;
	private final CardFactory factory;
	private final SessionFactory sessionFactory;

	/**
	 * Holds the three unchanged; the connection reads registry and factory again on every reader
	 * poll.
	 */
	public CardConfig(ReaderRegistry registry, CardFactory factory, SessionFactory sessionFactory) {
		this.registry = registry;
		this.factory = factory;
		this.sessionFactory = sessionFactory;
	}

	public ReaderRegistry getRegistry() {
		return registry;
	}

	public CardFactory getFactory() {
		return factory;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}
}
