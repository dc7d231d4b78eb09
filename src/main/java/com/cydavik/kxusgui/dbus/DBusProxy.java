/*
 * Gives a lazily connected client stub for one remote D-Bus object: connect() opens the connection
 * and fetches the stub on its first call and reuses both afterwards, and callers invoke it before
 * each remote method.
 */
package com.cydavik.kxusgui.dbus;

import com.cydavik.kxusgui.service.ServiceException;

import org.freedesktop.DBus;
import org.freedesktop.dbus.DBusConnection;
import org.freedesktop.dbus.DBusInterface;
import org.freedesktop.dbus.exceptions.DBusException;

public class DBusProxy<IT extends DBusInterface> extends DBusConnectionBase<IT> {

    protected IT remoteObject = null;
    protected final Class<IT> remoteType;
    
    
    public DBusProxy(final int busType, final String busName, final String objectPath,
            final Class<IT> remoteType) {
        super(busType, busName, objectPath);
        this.remoteType = remoteType;
    }

	/**
	 * Synchronized so two threads calling at once share one connection and one stub rather than
	 * each creating their own.
	 */
	protected synchronized void connect() throws DBusException {
        loadNativeLibrary();
		if (connection == null)
			connection = DBusConnection.getConnection(busType);
		if (remoteObject == null)
			remoteObject = connection.getRemoteObject(busName, objectPath, remoteType);
	}
    

    /**
     * Calls connect() and checks that the service is on the bus, which dbus-java does not; a
     * D-Bus failure comes back wrapped in a ServiceException.
     */
    public final void checkAvailable() throws ServiceException {
        try {
            connect();
            // Asks the bus daemon whether any connection currently owns busName; a false answer
            // means the service is not running.
            if (! connection.getRemoteObject("org.freedesktop.DBus", "/org/freedesktop/DBus", DBus.class).NameHasOwner(busName))
                throw new ServiceException(busName + " is not on the bus");
        }
        catch (DBusException exc) {throw new ServiceException (exc);}
    }

}
