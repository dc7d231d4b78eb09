/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): the device's cache of video
 * settings.
 */
package nn.pp.rccore;

import java.io.IOException;

public final class VideoSettingsCache {

    private final RcCore core;

    VideoSettingsCache(RcCore core) {
        this.core = core;
    }

    public boolean isAvailable() {
        return core.isConnected();
    }

    public void clear() throws IOException {
        core.request("VIDEO CACHE CLEAR");
    }
}
