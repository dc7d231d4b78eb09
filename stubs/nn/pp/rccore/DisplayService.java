/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): display properties sent to the
 * target.
 */
package nn.pp.rccore;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

public final class DisplayService {

    public enum Property { MULTI_MONITOR_ASSOCIATION_ID }

    private final RcCore core;
    private final Map<Property, String> properties = new java.util.EnumMap<Property, String>(Property.class);

    DisplayService(RcCore core) {
        this.core = core;
    }

    /**
     * Keeps the properties; a session sends them with its next display change.
     */
    public void setProperties(Map<Property, String> values) {
        properties.putAll(values);
        if (core.isConnected()) {
            try {
                core.request("DISPLAY " + properties);
            } catch (IOException e) {
                core.logger.log(Level.WARNING, "Could not send display properties", e);
            }
        }
    }
}
