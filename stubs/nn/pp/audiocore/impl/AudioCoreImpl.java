/*
 * Stand-in for the outside engine's audio core (nn.pp.audiocore.impl): no sound is streamed; each
 * call becomes one text line to the KVM device stand-in (AUDIO CONNECT, AUDIO BUFFER,
 * AUDIO DISCONNECT) and the listeners hear what the device answered or that it went away.
 */
package nn.pp.audiocore.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

import nn.pp.audiocore.AudioAdapter;
import nn.pp.audiocore.AudioCore;
import nn.pp.audiocore.AudioDevice;
import nn.pp.audiocore.AudioException;
import nn.pp.audiocore.AudioFormat;
import nn.pp.common.DeviceConnection;
import nn.pp.common.Event2;
import nn.pp.common.UiThread;

/**
 * One audio connection at a time. Listener calls go through {@link UiThread}; each event goes to
 * the listeners registered when it happened.
 */
public class AudioCoreImpl implements AudioCore {

    /** Notification code for a command the device answered with something other than OK. */
    private static final int DEVICE_ERROR_CODE = 268697601;

    private final Logger logger;
    private final CopyOnWriteArrayList<AudioAdapter> audioListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<AudioAdapter> notificationListeners = new CopyOnWriteArrayList<>();
    private volatile SSLSocketFactory sslSocketFactory;

    /** The open connection, or null; guarded by this. */
    private Link current;

    /** A device connection and the slot it was opened for. */
    private static final class Link {
        private final int slot;
        private DeviceConnection connection;

        private Link(int slot) {
            this.slot = slot;
        }
    }

    public AudioCoreImpl(Logger logger) {
        this.logger = logger != null ? logger : Logger.getLogger(AudioCoreImpl.class.getName());
    }

    @Override
    public void addAudioListener(AudioAdapter l) {
        if (l != null) {
            audioListeners.addIfAbsent(l);
        }
    }

    @Override
    public void removeAudioListener(AudioAdapter l) {
        audioListeners.remove(l);
    }

    @Override
    public void addNotificationListener(AudioAdapter l) {
        if (l != null) {
            notificationListeners.addIfAbsent(l);
        }
    }

    @Override
    public void removeNotificationListener(AudioAdapter l) {
        notificationListeners.remove(l);
    }

    @Override
    public void connectWithKey(String host, int port, boolean ssl, int targetPort, int rcSessionId, int slot,
            AudioDevice playbackDevice, AudioFormat playbackFormat, AudioDevice captureDevice,
            AudioFormat captureFormat, String key) throws IOException, AudioException {
        requireCredential(key);
        connect(host, port, ssl, targetPort, rcSessionId, slot, playbackDevice, playbackFormat, captureDevice,
                captureFormat, "key");
    }

    @Override
    public void connectWithSession(String host, int port, boolean ssl, int targetPort, int rcSessionId, int slot,
            AudioDevice playbackDevice, AudioFormat playbackFormat, AudioDevice captureDevice,
            AudioFormat captureFormat, String session, String unused1, String unused2)
            throws IOException, AudioException {
        requireCredential(session);
        connect(host, port, ssl, targetPort, rcSessionId, slot, playbackDevice, playbackFormat, captureDevice,
                captureFormat, "session");
    }

    @Override
    public void connectWithCredentials(String host, int port, boolean ssl, int targetPort, int rcSessionId,
            int slot, AudioDevice playbackDevice, AudioFormat playbackFormat, AudioDevice captureDevice,
            AudioFormat captureFormat, String user, String password) throws IOException, AudioException {
        requireCredential(user);
        requireCredential(password);
        connect(host, port, ssl, targetPort, rcSessionId, slot, playbackDevice, playbackFormat, captureDevice,
                captureFormat, "password");
    }

    @Override
    public synchronized void setPlaybackBufferSize(int size) throws IOException {
        send("AUDIO BUFFER PLAYBACK " + size, true);
    }

    @Override
    public synchronized void setCaptureBufferSize(int size) throws IOException {
        send("AUDIO BUFFER CAPTURE " + size, true);
    }

    /**
     * Tells the device, closes the connection and fires disconnected(). With force, an error
     * answer is only logged: a forced disconnect usually follows a notification already shown.
     */
    @Override
    public synchronized void disconnect(boolean force) {
        Link link = current;
        if (link == null) {
            return;
        }
        try {
            send("AUDIO DISCONNECT " + link.slot, !force);
        } catch (IOException e) {
            logger.log(Level.FINE, "Audio: disconnect could not be sent", e);
        } finally {
            current = null;
            link.connection.close();
        }
        logger.log(Level.INFO, "Audio: disconnected slot " + link.slot);
        fire(audioListeners, AudioAdapter::disconnected);
    }

    @Override
    public void setSslSocketFactory(SSLSocketFactory f) {
        sslSocketFactory = f;
    }

    private static void requireCredential(String value) throws AudioException {
        if (value == null || value.isEmpty()) {
            throw new AudioException("Authentication parameters missing!");
        }
    }

    private void connect(String host, int port, boolean ssl, int targetPort, int rcSessionId, int slot,
            AudioDevice playbackDevice, AudioFormat playbackFormat, AudioDevice captureDevice,
            AudioFormat captureFormat, String kind) throws IOException, AudioException {
        if (playbackDevice == null && captureDevice == null) {
            throw new AudioException("No audio device selected");
        }
        if (playbackDevice != null && playbackFormat == null) {
            throw new AudioException("No playback format selected for " + playbackDevice.getName());
        }
        if (captureDevice != null && captureFormat == null) {
            throw new AudioException("No capture format selected for " + captureDevice.getName());
        }
        synchronized (this) {
            if (current != null) {
                throw new AudioException("Audio is already connected");
            }
            if (ssl) {
                logger.log(Level.FINE, "Audio: SSL requested (factory " + (sslSocketFactory != null ? "set" : "not set")
                        + "); the stand-in connects over plain TCP");
            }
            String firstLine = "AUDIO CONNECT " + slot + " " + targetPort + " "
                    + (playbackDevice != null ? playbackFormat.getId() : "-") + " "
                    + (captureDevice != null ? captureFormat.getId() : "-") + " " + kind;
            Link link = new Link(slot);
            link.connection = new DeviceConnection(host, port, firstLine, () -> lost(link));
            current = link;
            logger.log(Level.INFO, "Audio: connected slot " + slot + " to " + host + ":" + port
                    + " (remote-console session " + rcSessionId + ", playback "
                    + (playbackDevice != null ? playbackDevice.getName() + " " + playbackFormat : "none")
                    + ", capture " + (captureDevice != null ? captureDevice.getName() + " " + captureFormat : "none")
                    + ")");
            fire(audioListeners, l -> l.connected(true));
        }
    }

    /** Runs on the connection's reader thread when the device closed the socket. */
    private synchronized void lost(Link link) {
        if (current != link) {
            return;
        }
        current = null;
        link.connection.close();
        logger.log(Level.WARNING, "Audio: device closed the connection of slot " + link.slot);
        IOException error = new IOException("Audio connection closed by the device");
        fire(audioListeners, l -> l.connectionLost(error));
    }

    /**
     * Sends one line on the open connection; an answer other than OK is logged and, when notify
     * is set, reported to the notification listeners.
     */
    private void send(String line, boolean notify) throws IOException {
        Link link = current;
        if (link == null) {
            throw new IOException("Audio is not connected");
        }
        String reply = link.connection.request(line);
        if (reply.equals("OK") || reply.startsWith("OK ")) {
            return;
        }
        logger.log(Level.WARNING, "Audio: device answered " + line + " with " + reply);
        if (notify) {
            Event2 event = new Event2(DEVICE_ERROR_CODE, Event2.ERROR);
            fire(notificationListeners, l -> l.onNotification(event));
        }
    }

    /** Calls each listener registered now, on the UI thread. */
    private static void fire(List<AudioAdapter> listeners, Consumer<AudioAdapter> call) {
        for (AudioAdapter l : new ArrayList<>(listeners)) {
            UiThread.run(() -> call.accept(l));
        }
    }
}
