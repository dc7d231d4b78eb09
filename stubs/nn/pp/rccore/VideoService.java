/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): video events of the session.
 */
package nn.pp.rccore;

public final class VideoService {

    private final RcCore core;

    VideoService(RcCore core) {
        this.core = core;
    }

    public void addListener(ProfileListener listener) {
        core.addServiceListener("video service", listener);
    }

    public void removeListener(ProfileListener listener) {
        core.removeServiceListener("video service", listener);
    }
}
