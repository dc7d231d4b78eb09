/*
 * Stand-in for the outside engine's virtual-media core (nn.pp.vmcore): the calls the client makes
 * to redirect a local drive or ISO image to the KVM device, implemented by impl.VMCoreImpl over a
 * plain TCP line connection to the device stand-in.
 */
package nn.pp.vmcore;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

/**
 * One virtual-media channel: at most one redirected drive at a time.
 */
public interface VMCore {

    /** What kind of medium a drive or image is. */
    enum DriveType {
        UNKNOWN, FLOPPY, REMOVABLE, HARD_DISK_PARTITION, HARD_DISK_PARTITION_EXTERNAL, CDROM
    }

    /** Options for a connect; the client only passes {@link #DEFAULT}. */
    final class ConnectOptions {

        public static final ConnectOptions DEFAULT = new ConnectOptions();

        private ConnectOptions() {
        }
    }

    /** Adds a listener for error notifications. */
    void addNotificationListener(VirtualMediaAdapter l);

    void removeNotificationListener(VirtualMediaAdapter l);

    /**
     * Adds a listener for connection events; the mask selects them: 1 connected, 2 disconnected,
     * 4 connection lost (7 for all).
     */
    void addVirtualMediaEventListener(VirtualMediaAdapter l, int mask);

    void removeVirtualMediaEventListener(VirtualMediaAdapter l);

    /** Redirects the device, authenticating with an access key. */
    void connectVMWithEricKey(String host, int port, boolean ssl, int portNo, int rcId, RedirectableObject device,
            boolean readOnly, ConnectOptions options, String key) throws IOException, VmException;

    /** Redirects the device, authenticating with a session id; the last two parameters are unused. */
    void connectVMWithRdmSession(String host, int port, boolean ssl, int portNo, int rcId,
            RedirectableObject device, boolean readOnly, ConnectOptions options, String session, String unused1,
            String unused2) throws IOException, VmException;

    /** Redirects the device, authenticating with a user name and password. */
    void connectVMWithUserLogin(String host, int port, boolean ssl, int portNo, int rcId,
            RedirectableObject device, boolean readOnly, ConnectOptions options, String user, String password)
            throws IOException, VmException;

    /** Ends the redirection; does nothing when not connected. */
    void disconnect(boolean force);

    /** Stores the factory; the stand-in's connections stay plain TCP. */
    void setSslSocketFactory(SSLSocketFactory f);
}
