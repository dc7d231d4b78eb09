/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): mouse synchronisation and mouse
 * mode of the target.
 */
package nn.pp.rccore;

public final class MouseService {

    private final RcCore core;

    MouseService(RcCore core) {
        this.core = core;
    }

    public void addListener(ProfileListener listener) {
        core.addServiceListener("mouse", listener);
    }

    public void removeListener(ProfileListener listener) {
        core.removeServiceListener("mouse", listener);
    }

    /** Sends "MOUSE SYNC"; mouse-mode listeners hear the target synced. */
    public void synchronize() {
        core.synchronizeMouse();
    }

    /** Sends "MOUSE MODE <mode>"; mouse-mode listeners hear the new mode. */
    public void setMouseMode(RcCore.MouseMode mode) {
        core.setMouseMode(mode);
    }
}
