/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): the grab of single cursor mode.
 */
package nn.pp.rccore;

public final class SingleCursorService {

    private final RcCore core;

    SingleCursorService(RcCore core) {
        this.core = core;
    }

    /** True while single cursor mode holds the mouse. */
    public boolean isActive() {
        return core.isSingleCursorGrabbed();
    }

    /** Gives the mouse back; single cursor mode stays on. */
    public void release() {
        core.releaseSingleCursor();
    }
}
