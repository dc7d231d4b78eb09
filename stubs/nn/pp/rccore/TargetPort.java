/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): one port of the KVM switch.
 */
package nn.pp.rccore;

public interface TargetPort {

    enum AccessLevel { DENY, VIEW, CONTROL }

    enum WriteLevel { DENY, READONLY, READWRITE }

    String getId();

    String getPortId();

    String getName();

    /** The port's number on the switch. */
    int getNumber();

    AccessLevel getAccessLevel();

    WriteLevel getWriteLevel();

    boolean isShared();

    boolean isUsbCapable();
}
