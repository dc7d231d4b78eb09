/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): the device's answer to a remote
 * ISO request.
 */
package nn.pp.rccore;

public final class RemoteIsoResponse {

    private final int flags;
    private final int action;

    public RemoteIsoResponse(int flags, int action) {
        this.flags = flags;
        this.action = action;
    }

    public int getFlags() { return flags; }

    /** 1 mounted, 0 unmounted. */
    public int getAction() { return action; }
}
