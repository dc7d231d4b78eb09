/*
 * Stand-in for the outside remote-console engine's media status (nn.pp.rccore.impl.rfb): the flags
 * of a remote ISO state or response, as an event that can be shown like a notification.
 */
package nn.pp.rccore.impl.rfb;

import nn.pp.common.Event2;

public final class MediaStatus extends Event2 {

    public static final int CONNECTED = 1;
    public static final int PENDING = 2;
    public static final int ERROR = 4;
    public static final int MOUNT_RESPONSE = 8;

    private final int flags;

    public MediaStatus(int code, int flags) {
        super(code, (flags & ERROR) != 0 ? Event2.ERROR : Event2.INFO);
        this.flags = flags;
    }

    public boolean isConnected() { return (flags & CONNECTED) != 0; }
    public boolean isPending() { return (flags & PENDING) != 0; }
    public boolean isMountResponse() { return (flags & MOUNT_RESPONSE) != 0; }
}
