package com.cydavik.kxusgui.smartcard;

import com.cydavik.smartcard.SmartCardApi;
import com.cydavik.smartcard.SmartCardConnection;
import com.cydavik.smartcard.SmartCardException;
import com.cydavik.smartcard.SmartCardInitException;
import com.cydavik.smartcard.impl.SmartCardCoreImpl;
import com.cydavik.smartcard.impl.crp.V01_00.CardStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

import nn.pp.common.Event2;

/**
 * The smart-card readers of this machine for one target window, through the smart-card core.
 * Window listeners are told of events by kind.
 */
public final class SmartCardManager extends com.cydavik.kxusgui.smartcard.SmartCardConnection {
	private final SmartCardApi core;
	private final List<SmartCardListener> notificationListeners = new CopyOnWriteArrayList<SmartCardListener>();
	private final List<SmartCardListener> connectionListeners = new CopyOnWriteArrayList<SmartCardListener>();
	private final List<SmartCardListener> readerListeners = new CopyOnWriteArrayList<SmartCardListener>();
	private final List<SmartCardListener> cardListeners = new CopyOnWriteArrayList<SmartCardListener>();

	/**
	 * Only create makes an instance.
	 */
	private SmartCardManager(SmartCardApi core) {
		this.core = core;
	}

	/**
	 * Fails when smart cards can't be used here: an unsupported platform, or no access to the
	 * readers.
	 */
	public static SmartCardManager create(Logger logger) throws SmartCardInitException {
		try {
			// The SmartCardCoreImpl constructor throws SmartCardException when smart cards can't
			// be used on this machine.
			return new SmartCardManager(new SmartCardCoreImpl());
		} catch (SmartCardException e) {
			logger.log(Level.INFO, "No smart-card access: " + e.getMessage());
			// NO_ACCESS becomes NO_READER_ACCESS, and every other error code becomes
			// UNSUPPORTED_PLATFORM. The original exception stays as the cause.
			throw new SmartCardInitException(e.getErrorCode() == SmartCardException.ErrorCode.NO_ACCESS
					? SmartCardInitException.ErrorInfo.NO_READER_ACCESS : SmartCardInitException.ErrorInfo.UNSUPPORTED_PLATFORM, e);
		}
	}

	@Override
	public final List<String> listReaders() {
		// The SmartCardApi methods pass straight to the core; the parent's connect methods reach
		// the core through them.
		return core.listReaders();
	}

	@Override
	public final SmartCardConnection connect(String host, String reader, int port, boolean secure, int timeout, int slot, String key,
			String options) {
		return core.connect(host, reader, port, secure, timeout, slot, key, options);
	}

	@Override
	public final SmartCardConnection connectSwapped(String host, String reader, int port, boolean secure, int timeout, int slot,
			String key, String options) {
		return core.connectSwapped(host, reader, port, secure, timeout, slot, key, options);
	}

	@Override
	public final void setSocketFactory(SSLSocketFactory socketFactory) {
		core.setSocketFactory(socketFactory);
	}

	/**
	 * Same as setSocketFactory.
	 */
	public final void setSslSocketFactory(SSLSocketFactory socketFactory) {
		setSocketFactory(socketFactory);
	}

	/**
	 * Each kind has its own list. A listener added under several kinds gets the calls of each.
	 */
	public final void addNotificationListener(SmartCardListener listener) { notificationListeners.add(listener); }
	public final void removeNotificationListener(SmartCardListener listener) { notificationListeners.remove(listener); }
	public final void addConnectionListener(SmartCardListener listener) { connectionListeners.add(listener); }
	public final void removeConnectionListener(SmartCardListener listener) { connectionListeners.remove(listener); }
	public final void addReaderListener(SmartCardListener listener) { readerListeners.add(listener); }
	public final void removeReaderListener(SmartCardListener listener) { readerListeners.remove(listener); }
	public final void addCardListener(SmartCardListener listener) { cardListeners.add(listener); }
	public final void removeCardListener(SmartCardListener listener) { cardListeners.remove(listener); }

	@Override
	protected final void fireNotification(Event2 event) {
		fire(notificationListeners, l -> l.onNotification(event));
	}

	@Override
	protected final void fireCardStatus(CardStatus status) {
		// Inserted and removed cards give readerChanged, and a mounted reader gives readerAdded;
		// other statuses reach no listener. The argument is the status name.
		if (status == CardStatus.CARD_INSERTED || status == CardStatus.CARD_REMOVED) {
			fire(readerListeners, l -> l.readerChanged(status.name()));
		} else if (status == CardStatus.CARD_READER_MOUNTED) {
			fire(readerListeners, l -> l.readerAdded(status.name()));
		}
	}

	@Override
	protected final void fireConnected(String reader) {
		// Connection listeners get both cardConnected and connectionLost.
		fire(connectionListeners, l -> l.cardConnected(reader));
	}

	@Override
	protected final void fireConnectionLost(Exception cause) {
		fire(connectionListeners, l -> l.connectionLost(cause));
	}

	@Override
	protected final void fireReaderRemoved(String reader) {
		fire(readerListeners, l -> l.readerRemoved(reader));
	}

	@Override
	protected final void fireCardError(String reader) {
		// Card listeners get only cardError; nothing here calls cardAccessError.
		fire(cardListeners, l -> l.cardError(reader));
	}
}
