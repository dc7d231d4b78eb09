/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): sends key sequences to the
 * target and reports hotkey and keymap changes.
 */
package nn.pp.rccore;

public final class KeyboardService {

    public enum LockKey { NUM_LOCK, CAPS_LOCK, SCROLL_LOCK }

    private final RcCore core;

    KeyboardService(RcCore core) {
        this.core = core;
    }

    public void addListener(ProfileListener listener) {
        core.addServiceListener("keyboard", listener);
    }

    public void removeListener(ProfileListener listener) {
        core.removeServiceListener("keyboard", listener);
    }

    /**
     * Sends the keys to the target as one line, "KEYS ...".
     */
    public void sendKeys(KeySequence keys) {
        core.sendKeys(keys);
    }
}
