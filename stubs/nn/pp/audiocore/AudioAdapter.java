/*
 * Stand-in for the outside engine's audio listener (nn.pp.audiocore): the callbacks that
 * impl.AudioCoreImpl fires, all empty here so that the client overrides only what it needs.
 */
package nn.pp.audiocore;

import nn.pp.common.Event2;

/**
 * Receives audio connection events and notifications, on the application's UI thread.
 */
public abstract class AudioAdapter {

    public AudioAdapter() {
    }

    /** The connection to the device is up. */
    public void connected(boolean active) {
    }

    /** The connection was ended from this side. */
    public void disconnected() {
    }

    /** The device ended the connection. */
    public void connectionLost(Exception error) {
    }

    /** The device answered a command with an error. */
    public void onNotification(Event2 event) {
    }
}
