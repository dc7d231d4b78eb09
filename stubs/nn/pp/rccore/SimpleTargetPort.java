/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): a port as the client knows it.
 */
package nn.pp.rccore;

public final class SimpleTargetPort implements TargetPort {

    private final String id;
    private final String portId;
    private final String name;
    private final AccessLevel accessLevel;
    private final WriteLevel writeLevel;
    private final boolean shared;

    public SimpleTargetPort(String id, String portId, String name, AccessLevel accessLevel, WriteLevel writeLevel, boolean shared) {
        this.id = id;
        this.portId = portId;
        this.name = name;
        this.accessLevel = accessLevel;
        this.writeLevel = writeLevel;
        this.shared = shared;
    }

    public String getId() { return id; }
    public String getPortId() { return portId; }
    public String getName() { return name; }
    public AccessLevel getAccessLevel() { return accessLevel; }
    public WriteLevel getWriteLevel() { return writeLevel; }
    public boolean isShared() { return shared; }

    /** The trailing digits of the port id, or 0. */
    public int getNumber() {
        String digits = portId == null ? "" : portId.replaceAll("^.*?(\\d*)$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** A port the client may use virtual media on: one it controls. */
    public boolean isUsbCapable() {
        return accessLevel == AccessLevel.CONTROL;
    }
}
