/*
 * Stand-in for the outside engine's key mapper factory (nn.pp.keyboard.mapping): builds the one
 * PC scan-code mapper the client asks for.
 */
package nn.pp.keyboard.mapping;

public final class KeyMapperFactory {

    private static KeyMapper defaultMapper;

    private KeyMapperFactory() {
    }

    /** Builds the default mapper; later calls keep the first one. */
    public static synchronized void initialize() {
        if (defaultMapper == null) {
            defaultMapper = new KeyMapper();
        }
    }

    /** The default mapper, built on first use if initialize was not called. */
    public static synchronized KeyMapper getDefault() {
        initialize();
        return defaultMapper;
    }
}
