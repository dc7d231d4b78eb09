/*
 * Holds the bus address shared by the D-Bus client proxies and service exporters, plus the
 * connection they open, and makes a single static attempt to load the native socket library before
 * any connection is made. Subclasses assign the connection themselves; disconnect() closes and
 * clears it.
 */
package com.cydavik.kxusgui.dbus;

import java.io.IOException;
import java.util.logging.Level;

import app.common.logging.Logging;
import app.valneren.NativeLibraryLoader;

import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.exceptions.DBusException;

abstract class DBusConnectionBase<IT extends DBusInterface> {

	protected final int busType;
	protected final String busName, objectPath;

	protected DBusConnection connection = null;


	static {
		// the native library is loaded by loadNativeLibrary() instead
		System.setProperty("cx.ath.matthew.dontLoadLibraries", "True");
	}
	
	
	protected DBusConnectionBase(int busType, String busName, String objectPath) {
		this.busType = busType;
		this.busName = busName;
		this.objectPath = objectPath;
	}
	
	
	/**
	 * Disconnects the client proxy.
	 * This method doesn't call disconnect() of the remote object.
	 */
	public void disconnect() {
		if (connection != null) {
			// A failure while closing is ignored and the field is cleared anyway, so a later
			// connect or export opens a new connection.
			try { connection.disconnect(); } catch(Throwable ignore) {}
			connection = null;
		}
	}
	
	
	// null until the first load attempt
    private static Boolean nativeLoaded = null;
	/**
	 * The first outcome is cached: an IOException is logged once and every later call throws at
	 * once without retrying; an error of any other type leaves the flag null, so the next call
	 * tries again.
	 */
	protected static synchronized void loadNativeLibrary() throws DBusException {
		if (nativeLoaded == null) {
			try {
				NativeLibraryLoader.loadLibrary("libunix-java");
				nativeLoaded = true;
			}
			catch (IOException exc) {
				Logging.getInstance();
				Logging.getLogger().log(Level.SEVERE, "Cannot load native library 'libunix-java'",
						  exc);
				nativeLoaded = false;
			}
		}
		if (nativeLoaded == false)
			throw new DBusException("Cannot load native code of libunix-java");
	}
	
}
