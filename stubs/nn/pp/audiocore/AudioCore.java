/*
 * Stand-in for the outside engine's audio redirection core (nn.pp.audiocore): the calls the client
 * makes to connect local playback and capture devices to the KVM device, implemented by
 * impl.AudioCoreImpl over a plain TCP line connection to the device stand-in.
 */
package nn.pp.audiocore;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

/**
 * One audio connection to the device. Either device may be null (playback only or capture only).
 */
public interface AudioCore {

    /** Adds a listener for connected, disconnected and connection-lost calls. */
    void addAudioListener(AudioAdapter l);

    void removeAudioListener(AudioAdapter l);

    /** Adds a listener for error notifications. */
    void addNotificationListener(AudioAdapter l);

    void removeNotificationListener(AudioAdapter l);

    /** Connects with an access key. */
    void connectWithKey(String host, int port, boolean ssl, int targetPort, int rcSessionId, int slot,
            AudioDevice playbackDevice, AudioFormat playbackFormat, AudioDevice captureDevice,
            AudioFormat captureFormat, String key) throws IOException, AudioException;

    /** Connects with a session id; the last two parameters are unused. */
    void connectWithSession(String host, int port, boolean ssl, int targetPort, int rcSessionId, int slot,
            AudioDevice playbackDevice, AudioFormat playbackFormat, AudioDevice captureDevice,
            AudioFormat captureFormat, String session, String unused1, String unused2)
            throws IOException, AudioException;

    /** Connects with a user name and password. */
    void connectWithCredentials(String host, int port, boolean ssl, int targetPort, int rcSessionId, int slot,
            AudioDevice playbackDevice, AudioFormat playbackFormat, AudioDevice captureDevice,
            AudioFormat captureFormat, String user, String password) throws IOException, AudioException;

    /** Sets the playback buffer size on the device; IOException when not connected. */
    void setPlaybackBufferSize(int size) throws IOException;

    /** Sets the capture buffer size on the device; IOException when not connected. */
    void setCaptureBufferSize(int size) throws IOException;

    /** Ends the connection; does nothing when not connected. */
    void disconnect(boolean force);

    /** Stores the factory; the stand-in's connections stay plain TCP. */
    void setSslSocketFactory(SSLSocketFactory f);
}
