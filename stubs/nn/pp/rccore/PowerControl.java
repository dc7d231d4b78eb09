/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): power operations of the target
 * ("POWER ON|OFF|CYCLE"); a failed one is reported as notification 268959746.
 */
package nn.pp.rccore;

public final class PowerControl {

    private final RcCore core;

    PowerControl(RcCore core) {
        this.core = core;
    }

    public void powerOn() {
        core.command("POWER ON", 268959746);
    }

    public void powerOff() {
        core.command("POWER OFF", 268959746);
    }

    public void powerCycle() {
        core.command("POWER CYCLE", 268959746);
    }
}
