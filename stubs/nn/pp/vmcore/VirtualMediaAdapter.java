/*
 * Stand-in for the outside engine's virtual-media listener (nn.pp.vmcore): the callbacks that
 * impl.VMCoreImpl fires, all empty here so that the client overrides only what it needs.
 */
package nn.pp.vmcore;

import nn.pp.common.Event2;
import nn.pp.vmcore.policy.ErrorPolicy;

/**
 * Receives virtual-media connection events and notifications, on the application's UI thread.
 */
public abstract class VirtualMediaAdapter {

    public VirtualMediaAdapter() {
    }

    /** The drive is redirected. */
    public void connected() {
    }

    /** The redirection was ended from this side. */
    public void disconnected() {
    }

    /** The device ended the redirection. */
    public void connectionLost(Exception error) {
    }

    /** Something failed, such as reading the drive before connecting. */
    public void onNotification(Event2 event) {
    }

    /**
     * How medium read errors during a redirection should be handled. The stand-in streams no
     * medium data after connecting, so it never consults this.
     */
    public ErrorPolicy getErrorPolicy() {
        return ErrorPolicy.REPORT;
    }
}
