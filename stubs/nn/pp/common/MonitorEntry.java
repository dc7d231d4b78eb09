/*
 * Stand-in for the outside library's platform flags (nn.pp): Windows takes the first audio device,
 * pads expand bars and uses the system browser; other systems don't.
 */
package nn.pp.common;

public final class MonitorEntry {

    private MonitorEntry() {
    }

    public static boolean isEnabled() {
        return Platform.isWindows();
    }

    public static boolean isExtraPaddingNeeded() {
        return Platform.isWindows();
    }

    public static boolean isSystemBrowser() {
        return Platform.isWindows();
    }
}
