/*
 * Stand-in for the outside library's operating-system check (nn.pp): Linux, Windows and macOS
 * are supported.
 */
package nn.pp.app;

import nn.pp.common.Platform;

public final class OsCheck {

    private OsCheck() {
    }

    public static boolean isUnsupported() {
        return !Platform.isLinux() && !Platform.isWindows() && !Platform.isMacOs();
    }
}
