/*
 * Extends the lazy D-Bus proxy with a listener list and with signal handlers that subclasses
 * register once, when the remote object is first obtained. Signals arrive on a D-Bus thread and
 * are passed to the dispatch thread, where subclass handlers take a snapshot of the listeners and
 * call them. List access and connect() are synchronized on the proxy.
 */
package com.cydavik.kxusgui.dbus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import com.cydavik.kxusgui.service.ServiceListener;
import com.cydavik.kxusgui.service.ListenableService;

import app.common.logging.Logging;
import app.common.platform.runtime.EventDispatcher;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.DBusSigHandler;
import org.freedesktop.dbus.DBusSignal;
import org.freedesktop.dbus.exceptions.DBusException;

abstract class DBusListenerProxy<IT extends DBusInterface, LT extends ServiceListener>
extends DBusProxy<IT> implements ListenableService<LT>  {

	private final List<LT> listeners;


	protected DBusListenerProxy(int busType, String busName, String objectPath,
			Class<IT> remoteType) {
		// the given bus type is ignored, bus type 0 is always used
		super(0, busName, objectPath, remoteType);
		this.listeners = new ArrayList<>();
	}
	

	@Override
	public final synchronized void addListener(LT listener) {
		listeners.add(listener);
	}

	@Override
	public final synchronized void setListener(LT listener) {
		// Clearing and adding happen under one lock, so no other synchronized caller sees the list
		// empty in between.
		removeListeners();
		addListener(listener);
	}

	@Override
	public synchronized void removeListeners() {
		listeners.clear();
	}

	public synchronized List<LT> getListeners() {
		// A read-only copy, so signal handlers can iterate it on the dispatch thread while
		// listeners are added or cleared.
		return Collections.unmodifiableList(new ArrayList<>(listeners));
	}


	@Override
	protected final synchronized void connect() throws DBusException {
		loadNativeLibrary();
		if (connection == null)
			connection = DBusConnection.getConnection(busType);
		// Handlers are registered only when the stub is first created, so repeated connect() calls
		// add no duplicates; registration needs both connection and remoteObject set, hence this
		// order.
		if (remoteObject == null) {
			remoteObject = connection.getRemoteObject(busName, objectPath, remoteType);
			registerSignalHandlers();
		}
	}

	protected abstract void registerSignalHandlers() throws DBusException;

	/**
	 * Registers a signal handler that is run on the dispatch thread.
	 */
	protected final <S extends DBusSignal>
	void addSignalHandler(Class<S> signalClass, final DBusSigHandler<S> handler)
			throws DBusException {
		connection.addSigHandler(signalClass, remoteObject,
				new DBusSigHandler<S>() {
					// Runs inline when already on the dispatch thread, otherwise queues the work;
					// an exception from the handler is logged and is not passed back to the D-Bus
					// thread.
					@Override public void handle(final S signal) {
						final Runnable runnable = new Runnable() {
							public void run() {
								try {
									handler.handle(signal);
								} catch (Throwable ex) {
									Logging.getInstance();
									Logging.getLogger().log(Level.SEVERE, "Could not dispatch signal", ex);
								}
							}
						};
						EventDispatcher dispatcher = EventDispatcher.getInstance();
						if (dispatcher.isDispatchThread())
							runnable.run();
						else
							dispatcher.invokeLater(runnable);
					}
				});
	}

}
