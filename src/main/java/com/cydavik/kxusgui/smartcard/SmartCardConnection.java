package com.cydavik.kxusgui.smartcard;

import com.cydavik.smartcard.ConnectListener;
import com.cydavik.smartcard.ErrorListener;
import com.cydavik.smartcard.EventListener;
import com.cydavik.smartcard.SmartCardApi;
import com.cydavik.smartcard.SmartCardException;
import com.cydavik.smartcard.SmartCardTarget;
import com.cydavik.smartcard.impl.crp.V01_00.CardStatus;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import app.common.platform.runtime.EventDispatcher;
import nn.pp.common.Event2;
import nn.pp.common.StatusListener;

/**
 * Connects one local smart-card reader at a time to the target, through a SmartCardApi, and hands
 * the reader's events to the listeners on the UI thread.
 */
public abstract class SmartCardConnection implements SmartCardApi {
	private final List<ConnectListener> connectListeners = new CopyOnWriteArrayList<ConnectListener>();
	private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();
	private final List<EventListener> eventListeners = new CopyOnWriteArrayList<EventListener>();
	private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<ErrorListener>();
	/**
	 * The connection of the one reader in use, or null when none is connected.
	 */
	private com.cydavik.smartcard.SmartCardConnection current;

	public final void addListener(ConnectListener listener) { connectListeners.add(listener); }
	public final void removeListener(ConnectListener listener) { connectListeners.remove(listener); }
	public final void addListener(StatusListener listener) { statusListeners.add(listener); }
	public final void removeListener(StatusListener listener) { statusListeners.remove(listener); }
	public final void addListener(EventListener listener) { eventListeners.add(listener); }
	public final void removeListener(EventListener listener) { eventListeners.remove(listener); }
	public final void addListener(ErrorListener listener) { errorListeners.add(listener); }
	public final void removeListener(ErrorListener listener) { errorListeners.remove(listener); }

	/**
	 * Connects the reader to the target's port, authenticated with the session key.
	 */
	public final void connectWithEricKey(String host, int port, boolean ssl, String portId, int rcSessionId, int slot, String key,
			String reader) throws IOException, SmartCardException {
		// 10000 is the timeout argument of connect. The key and token methods differ only in
		// connect against connectSwapped.
		start(connect(host, reader, port, ssl, 10000, slot, key, options(portId, rcSessionId)));
	}

	/**
	 * Connects the reader to the target's port, authenticated with the session token.
	 */
	public final void connectWithAuthToken(String host, int port, boolean ssl, String portId, int rcSessionId, int slot, String token,
			String reader) throws IOException, SmartCardException {
		start(connectSwapped(host, reader, port, ssl, 10000, slot, token, options(portId, rcSessionId)));
	}

	private static String options(String portId, int rcSessionId) {
		// For example, port "p1" and session 7 give "port=p1 session=7".
		return "port=" + portId + " session=" + rcSessionId;
	}

	private void start(com.cydavik.smartcard.SmartCardConnection connection) throws IOException, SmartCardException {
		// The new connection is already made by connect; the old one is closed here before the new
		// one starts, so only one reader stays connected.
		disconnect();
		current = connection;
		connection.start(new SmartCardTarget() {
			@Override
			public void notifyStatus(String status) {
				// valueOf throws IllegalArgumentException for a status that CardStatus doesn't
				// name.
				fireCardStatus(CardStatus.valueOf(status));
			}

			@Override
			public void notifyEvent(int code, int severity) {
				final Event2 event = new Event2(code, severity);
				// Each event goes both to this class's listeners and to the subclass hook.
				fire(statusListeners, l -> l.onStatus(event));
				fireNotification(event);
			}

			@Override
			public void connected(String reader) {
				fire(connectListeners, l -> l.onConnected(reader));
				fireConnected(reader);
			}

			@Override
			public void connectionLost(Exception cause) {
				// Cleared so reinsertCard does nothing and disconnect doesn't close the lost
				// connection again.
				current = null;
				fire(errorListeners, l -> l.onError(cause));
				fireConnectionLost(cause);
			}

			@Override
			public void readerRemoved(String reader) {
				fire(eventListeners, l -> l.onRemoved(reader));
				fireReaderRemoved(reader);
			}

			@Override
			public void cardError(String reader) {
				fire(eventListeners, l -> l.onCardError(reader));
				fireCardError(reader);
			}
		});
	}

	/**
	 * Lets the target see the card of the connected reader removed and inserted again.
	 */
	public final void reinsertCard() {
		// A local copy, so a callback that clears current can't leave the call working on null.
		com.cydavik.smartcard.SmartCardConnection connection = current;
		if (connection != null) {
			try {
				connection.reinsertCard();
			} catch (IOException e) {
				// Reported like a lost connection, but current stays set.
				fire(errorListeners, l -> l.onError(e));
				fireConnectionLost(e);
			}
		}
	}

	/**
	 * Disconnects the connected reader, if any.
	 */
	public final void disconnect() {
		com.cydavik.smartcard.SmartCardConnection connection = current;
		// Cleared before closing, so a second call finds nothing to close.
		current = null;
		if (connection != null) {
			connection.close();
		}
	}

	protected static <L> void fire(List<L> listeners, Consumer<L> event) {
		for (L listener : listeners) {
			// Without a dispatcher, or on its thread, the listener runs at once. Otherwise it is
			// queued, and fire returns before it runs.
			EventDispatcher dispatcher = EventDispatcher.getInstance();
			if (dispatcher == null || dispatcher.isDispatchThread()) {
				event.accept(listener);
			} else {
				dispatcher.invokeLater(() -> event.accept(listener));
			}
		}
	}

	protected abstract void fireNotification(Event2 event);

	/**
	 * A reader that was mounted, or a card inserted into it or removed.
	 */
	protected abstract void fireCardStatus(CardStatus status);

	protected abstract void fireConnected(String reader);

	protected abstract void fireConnectionLost(Exception cause);

	protected abstract void fireReaderRemoved(String reader);

	protected abstract void fireCardError(String reader);
}
