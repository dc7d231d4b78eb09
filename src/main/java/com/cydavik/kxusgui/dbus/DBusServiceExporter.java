/*
 * Publishes a D-Bus object whose calls are served through a local view object, and gives
 * subclasses helpers to run work on the UI dispatch thread. export() connects, claims the bus name
 * when one is given and exports the object from createRemoteObject() once; reexport() later swaps
 * the view without touching the bus. The helpers either queue work or block the calling thread
 * until the dispatch thread has run it.
 */
package com.cydavik.kxusgui.dbus;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import com.cydavik.kxusgui.service.ClientHandle;
import com.cydavik.kxusgui.service.KvmView;
import com.cydavik.kxusgui.service.ServiceException;

import app.common.logging.Logging;
import app.common.platform.runtime.EventDispatcher;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.DBusInterface;

/**
 * Exports a local service object on D-Bus.
 *
 * @param <IT> the D-Bus interface type.
 */
abstract class DBusServiceExporter<IT extends DBusInterface, PT extends KvmView> extends DBusConnectionBase<IT>
		implements ClientHandle {

	protected PT service;
	/**
	 * Set only after a successful export; export() therefore throws on a second call.
	 */
	private boolean exported = false;
	

	protected abstract IT createRemoteObject();
	
	protected DBusServiceExporter(int busType, String busName, String objectPath) {
		// the given bus type is ignored, bus type 0 is always used
		super(0, busName, objectPath);
	}


	public final void export(PT service) throws ServiceException {
		if (exported)
			throw new IllegalStateException("D-Bus service already exported");
		try {
			// The service is stored before the bus work, so if exporting fails it stays set while
			// exported stays false, and export() may be called again.
			this.service = service;
			loadNativeLibrary();
			if (connection == null)
				connection = DBusConnection.getConnection(busType);
			if (busName != null)
				connection.requestBusName(busName);
			connection.exportObject(objectPath, createRemoteObject());
			exported = true;
		}
		catch (Throwable exc) {
			throw new ServiceException(exc);
		}
	}

	/**
	 * Swaps the object that calls are delegated to without exporting again; allowed only after
	 * export().
	 */
	public final void reexport(PT service) throws ServiceException {
		if (!exported)
			throw new ServiceException("D-Bus service not exported");
		this.service = service;
	}

	public boolean isExported() {
		return exported;
	}


	/**
	 * Fire-and-forget: runs inline on the dispatch thread, otherwise queues the work and returns
	 * at once; exceptions are logged, never thrown to the caller.
	 */
	protected static void runInUiThread(final Runnable runnable) {
		Runnable guarded = new Runnable() {
			public void run() {
				try {
					runnable.run();
				} catch (Throwable ex) {
					Logging.getInstance();
					Logging.getLogger().log(Level.SEVERE, "Could not dispatch signal", ex);
				}
			}
		};
		
		EventDispatcher dispatcher = EventDispatcher.getInstance();
		if (dispatcher.isDispatchThread())
			guarded.run();
		else
			dispatcher.invokeLater(guarded);
	}

	protected final void invokeAndWait(final Runnable runnable) {
		callInUiThread(new Callable<Void>() {
			public Void call() {
				runnable.run();
				return null;
			}
		});
	}

	/**
	 * Blocks the caller until the callable has run on the dispatch thread and returns its result.
	 * An exception from the callable, or from the wait itself, is logged and rethrown in the
	 * caller wrapped in a RuntimeException; for example an IllegalStateException in the callable
	 * reaches the caller as a RuntimeException with that cause.
	 */
	protected static <V> V callInUiThread(final Callable<V> callable) {
		final AtomicReference<Throwable> error = new AtomicReference<Throwable>(null);
		final AtomicReference<V> result = new AtomicReference<V>();
		Runnable runnable = new Runnable(){
			public void run() {
				try {
					result.set(callable.call());
				} catch(Throwable ex) {
					Logging.getInstance();
					Logging.getLogger().log(Level.SEVERE, "Could not dispatch signal", ex);
					error.set(ex);
				}
			}
		};
		EventDispatcher dispatcher = EventDispatcher.getInstance();
		if (dispatcher.isDispatchThread())
			runnable.run();
		else {
			try {
				dispatcher.invokeAndWait(runnable);
			} catch (Exception ex) {
				Logging.getInstance();
				Logging.getLogger().log(Level.SEVERE, "Could not dispatch signal", ex);
				error.set(ex);
			}
		}
		
		if (error.get() != null) {
			throw new RuntimeException(error.get());
		}
		return result.get();
	}

}
