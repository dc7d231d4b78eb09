/*
 * Stand-in for the outside engine's virtual-media core (nn.pp.vmcore.impl): the drive or image is
 * really opened and measured, but no medium data is streamed; the redirection becomes one text
 * line to the KVM device stand-in (VM CONNECT, VM DISCONNECT) and the listeners hear what
 * happened.
 */
package nn.pp.vmcore.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

import nn.pp.common.DeviceConnection;
import nn.pp.common.UiThread;
import nn.pp.vmcore.RedirectableObject;
import nn.pp.vmcore.VMCore;
import nn.pp.vmcore.VirtualMediaAdapter;
import nn.pp.vmcore.VmException;

/**
 * One virtual-media channel, numbered by its index. Listener calls go through {@link UiThread};
 * each event goes to the listeners registered when it happened.
 */
public class VMCoreImpl implements VMCore {

    private static final int EVENT_CONNECTED = 1;
    private static final int EVENT_DISCONNECTED = 2;
    private static final int EVENT_CONNECTION_LOST = 4;

    private final Logger logger;
    private final int index;
    private final CopyOnWriteArrayList<VirtualMediaAdapter> notificationListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VirtualMediaAdapter> eventListeners = new CopyOnWriteArrayList<>();
    private final Map<VirtualMediaAdapter, Integer> eventMasks = new ConcurrentHashMap<>();
    private volatile SSLSocketFactory sslSocketFactory;

    /** The current redirection, or null; guarded by this. */
    private Link current;

    /** A device connection and the opened medium it redirects. */
    private static final class Link {
        private final RedirectedObject medium;
        private final String name;
        private DeviceConnection connection;

        private Link(RedirectedObject medium, String name) {
            this.medium = medium;
            this.name = name;
        }
    }

    public VMCoreImpl(Logger logger, int index) {
        this.logger = logger != null ? logger : Logger.getLogger(VMCoreImpl.class.getName());
        this.index = index;
    }

    @Override
    public void addNotificationListener(VirtualMediaAdapter l) {
        if (l != null) {
            notificationListeners.addIfAbsent(l);
        }
    }

    @Override
    public void removeNotificationListener(VirtualMediaAdapter l) {
        notificationListeners.remove(l);
    }

    @Override
    public void addVirtualMediaEventListener(VirtualMediaAdapter l, int mask) {
        if (l != null) {
            eventMasks.put(l, mask);
            eventListeners.addIfAbsent(l);
        }
    }

    @Override
    public void removeVirtualMediaEventListener(VirtualMediaAdapter l) {
        if (l != null) {
            eventListeners.remove(l);
            eventMasks.remove(l);
        }
    }

    @Override
    public void connectVMWithEricKey(String host, int port, boolean ssl, int portNo, int rcId,
            RedirectableObject device, boolean readOnly, ConnectOptions options, String key)
            throws IOException, VmException {
        requireCredential(key);
        connect(host, port, ssl, portNo, rcId, device, readOnly, "key");
    }

    @Override
    public void connectVMWithRdmSession(String host, int port, boolean ssl, int portNo, int rcId,
            RedirectableObject device, boolean readOnly, ConnectOptions options, String session, String unused1,
            String unused2) throws IOException, VmException {
        requireCredential(session);
        connect(host, port, ssl, portNo, rcId, device, readOnly, "session");
    }

    @Override
    public void connectVMWithUserLogin(String host, int port, boolean ssl, int portNo, int rcId,
            RedirectableObject device, boolean readOnly, ConnectOptions options, String user, String password)
            throws IOException, VmException {
        requireCredential(user);
        requireCredential(password);
        connect(host, port, ssl, portNo, rcId, device, readOnly, "password");
    }

    /** Tells the device, closes the connection and the medium, and fires disconnected(). */
    @Override
    public synchronized void disconnect(boolean force) {
        Link link = current;
        if (link == null) {
            return;
        }
        current = null;
        try {
            String reply = link.connection.request("VM DISCONNECT " + index);
            if (!isOk(reply)) {
                logger.log(Level.WARNING, "Virtual media " + index + ": device answered disconnect with " + reply);
            }
        } catch (IOException e) {
            logger.log(Level.FINE, "Virtual media " + index + ": disconnect could not be sent", e);
        } finally {
            link.connection.close();
            link.medium.close();
        }
        logger.log(Level.INFO, "Virtual media " + index + ": disconnected " + link.name);
        fireEvent(EVENT_DISCONNECTED, VirtualMediaAdapter::disconnected);
    }

    @Override
    public void setSslSocketFactory(SSLSocketFactory f) {
        sslSocketFactory = f;
    }

    private static void requireCredential(String value) throws VmException {
        if (value == null || value.isEmpty()) {
            throw new VmException("Authentication parameters missing!");
        }
    }

    private static boolean isOk(String reply) {
        return reply.equals("OK") || reply.startsWith("OK ");
    }

    private synchronized void connect(String host, int port, boolean ssl, int portNo, int rcId,
            RedirectableObject device, boolean readOnly, String kind) throws IOException, VmException {
        if (device == null) {
            throw new VmException("No drive selected");
        }
        if (current != null) {
            throw new VmException("Virtual media " + index + " is already connected");
        }
        RedirectedObject medium = openMedium(device, readOnly);
        try {
            if (ssl) {
                logger.log(Level.FINE, "Virtual media " + index + ": SSL requested (factory "
                        + (sslSocketFactory != null ? "set" : "not set") + "); the stand-in connects over plain TCP");
            }
            String name = device.getShortName().replace(' ', '_');
            String firstLine = "VM CONNECT " + index + " " + name + " " + medium.getSize() + " "
                    + (readOnly ? "RO" : "RW");
            Link link = new Link(medium, device.getLongName());
            link.connection = new DeviceConnection(host, port, firstLine, () -> lost(link));
            current = link;
        } catch (IOException | RuntimeException e) {
            medium.close();
            throw e;
        }
        logger.log(Level.INFO, "Virtual media " + index + ": redirecting " + device.getLongName() + " ("
                + medium.getSize() + " bytes, " + medium.getDriveType() + (readOnly ? ", read-only" : ", read-write")
                + ") to " + host + ":" + port + " port " + portNo + ", session " + rcId + ", " + kind);
        fireEvent(EVENT_CONNECTED, VirtualMediaAdapter::connected);
    }

    /**
     * Loads, opens and measures the medium. A failure is thrown as a VmException, which the caller
     * reports.
     */
    private RedirectedObject openMedium(RedirectableObject device, boolean readOnly) throws VmException {
        RedirectedObject medium = null;
        boolean opened = false;
        try {
            medium = device.loadRedirectedObject(readOnly, logger);
            medium.open();
            opened = true;
            medium.determineGeometry();
            return medium;
        } catch (Exception e) {
            if (opened) {
                medium.close();
            }
            logger.log(Level.WARNING, "Virtual media " + index + ": cannot read " + device.getLongName(), e);
            throw e instanceof VmException ? (VmException) e : new VmException(e);
        }
    }

    /** Runs on the connection's reader thread when the device closed the socket. */
    private synchronized void lost(Link link) {
        if (current != link) {
            return;
        }
        current = null;
        link.connection.close();
        link.medium.close();
        logger.log(Level.WARNING, "Virtual media " + index + ": device closed the connection for " + link.name);
        IOException error = new IOException("Virtual media connection closed by the device");
        fireEvent(EVENT_CONNECTION_LOST, l -> l.connectionLost(error));
    }

    /** Calls each event listener registered now whose mask includes the event. */
    private void fireEvent(int event, Consumer<VirtualMediaAdapter> call) {
        List<VirtualMediaAdapter> selected = new ArrayList<>();
        for (VirtualMediaAdapter l : eventListeners) {
            Integer mask = eventMasks.get(l);
            if (mask != null && (mask & event) != 0) {
                selected.add(l);
            }
        }
        fire(selected, call);
    }

    /** Calls each listener on the UI thread. */
    private static void fire(List<VirtualMediaAdapter> listeners, Consumer<VirtualMediaAdapter> call) {
        for (VirtualMediaAdapter l : new ArrayList<>(listeners)) {
            UiThread.run(() -> call.accept(l));
        }
    }
}
