/*
 * Stand-in for the outside library's platform checks (nn.pp), read from the JVM's os.name and
 * os.arch.
 */
package nn.pp.common;

import java.util.Locale;

public final class Platform {

    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    private static final String ARCH = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

    private Platform() {
    }

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isLinux() {
        return OS.startsWith("linux");
    }

    public static boolean isMacOs() {
        return OS.startsWith("mac");
    }

    public static boolean isX86() {
        return ARCH.equals("x86") || ARCH.matches("i[3-6]86");
    }

    public static boolean isX64() {
        return ARCH.equals("amd64") || ARCH.equals("x86_64");
    }

    public static boolean isArm() {
        return ARCH.equals("arm");
    }

    public static boolean isArm64() {
        return ARCH.equals("aarch64") || ARCH.equals("arm64");
    }
}
