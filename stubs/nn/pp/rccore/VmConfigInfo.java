/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): the flags of the device's USB
 * slots (1 primary, 4 hub, 8 and 16 candidates), as the device reports them to "VM CONFIG".
 */
package nn.pp.rccore;

import java.util.Arrays;

public final class VmConfigInfo {

    private final int[] slotFlags;

    public VmConfigInfo(int[] slotFlags) {
        this.slotFlags = slotFlags;
    }

    public int[] getSlotFlags() {
        return slotFlags.clone();
    }

    @Override
    public String toString() {
        return "slot flags " + Arrays.toString(slotFlags);
    }
}
