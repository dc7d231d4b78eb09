/*
 * Reports a KVM client's lifecycle events, media connections and log lines to the registry service
 * over D-Bus, and relays the registry's request to register again to listeners. Each send method
 * connects on first use, makes one remote call and wraps any failure in a ServiceException. The
 * reregister_client signal is delivered to listeners on the dispatch thread.
 */
package com.cydavik.kxusgui.dbus;

import com.cydavik.kxus.KvmClientRegistry;
import com.cydavik.kxusgui.service.KvmService;
import com.cydavik.kxusgui.service.ServiceException;

import java.util.logging.Level;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.DBusSigHandler;
import org.freedesktop.dbus.exceptions.DBusException;

/**
 * D-Bus client for the KVM client registry.
 */
public class KvmClientRegistryClient extends DBusListenerProxy<KvmClientRegistry,
			KvmService.KvmServiceListener>
		implements KvmService {

	public KvmClientRegistryClient() {
		super(DBusConnection.SYSTEM, "com.cydavik.kxus.kvm_client_registry", "/com/cydavik/kxus/KvmClientRegistry/0", KvmClientRegistry.class);
	}
	

	@Override
	public final void sendStart(String portId, String senderId) throws ServiceException {
		try {
			connect();
			// The remote method takes the sender id before the port id, the reverse of this
			// method's parameter order.
			remoteObject.onstart(senderId, portId);
		} catch (Throwable exc) {
			throw new ServiceException(exc);
		}
	}

	@Override
	public final void sendFocus() throws ServiceException {
		try {
			connect();
			remoteObject.onfocus();
		} catch (Throwable exc) {
			throw new ServiceException(exc);
		}
	}

	@Override
	public final void sendClose() throws ServiceException {
		try {
			connect();
			remoteObject.onclose();
		} catch (Throwable exc) {
			throw new ServiceException(exc);
		}
	}

	@Override
	public final void sendPortChanged(String portId) throws ServiceException {
		try {
			connect();
			remoteObject.onportchanged(portId);
		} catch (Throwable exc) {
			throw new ServiceException(exc);
		}
	}

	@Override
	public final void sendError(String error) throws ServiceException {
		try {
			connect();
			remoteObject.onerror(error);
		} catch (Throwable exc) {
			throw new ServiceException(exc);
		}
	}

	@Override
	public final void setMediaConnections(boolean drives, boolean smartCard, boolean playback, boolean capture,
			boolean remoteIso) throws ServiceException {
		try {
			connect();
			remoteObject.set_media_connections(drives, smartCard, playback, capture, remoteIso);
		} catch (Throwable exc) {
			throw new ServiceException(exc);
		}
	}

	@Override
	public final void log(Level level, String message) throws ServiceException {
    	try {
			connect();
			// connect() runs even for OFF, so an unreachable service still raises a
			// ServiceException; an OFF message itself is never sent.
			if (level == Level.OFF) return;
			// SEVERE maps to 3, WARNING to 2, INFO to 1 and every other level to 0, matching the
			// mapping in ConfigClient.getLogLevel().
			int dbusLevel;
			if (level == Level.SEVERE) {
                dbusLevel = 3;
			} else if (level == Level.WARNING) {
                dbusLevel = 2;
			} else if (level == Level.INFO) {
                dbusLevel = 1;
	    	} else {
                dbusLevel = 0;
	    	}
			// For example FINE, CONFIG and FINEST all reach the service as 0; levels are compared
			// by identity, so only the standard constants match the first three branches.
			remoteObject.kvm_client_log(dbusLevel, message);
		} catch (Throwable exc) {
			throw new ServiceException(exc);
		}
	}

	
	@Override
	protected final void registerSignalHandlers() throws DBusException {
		addSignalHandler(KvmClientRegistry.reregister_client.class, 
				new DBusSigHandler<KvmClientRegistry.reregister_client>() {
					// The signal carries no data that is used; every listener in the current
					// snapshot is asked to register again.
					@Override public void handle(KvmClientRegistry.reregister_client ignore) {
						for (KvmService.KvmServiceListener listener: getListeners())
							listener.reregisterClient();
					}
				});
	}


}
