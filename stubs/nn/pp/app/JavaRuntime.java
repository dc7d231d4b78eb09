/*
 * Stand-in for the outside library's Java runtime check (nn.pp): Java 8 or later is supported.
 */
package nn.pp.app;

public final class JavaRuntime {

    private static final JavaRuntime instance = new JavaRuntime();

    private JavaRuntime() {
    }

    public static JavaRuntime getInstance() {
        return instance;
    }

    public boolean isSupported() {
        return Runtime.version().feature() >= 8;
    }
}
