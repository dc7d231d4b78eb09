/*
 * Stand-in for the outside remote-console engine (nn.pp.rccore): keys pressed and released in
 * order.
 */
package nn.pp.rccore;

import java.awt.event.KeyEvent;
import java.util.Vector;

public final class KeySequence {

    /** One key press or release, or a USB modifier press. */
    public static final class Entry {
        private final int keyCode;
        private final boolean press;
        private final int usbModifier;

        public Entry(int keyCode, boolean press) {
            this.keyCode = keyCode;
            this.press = press;
            this.usbModifier = 0;
        }

        public Entry(boolean press, int usbModifier) {
            this.keyCode = 0;
            this.press = press;
            this.usbModifier = usbModifier;
        }

        @Override
        public String toString() {
            String key = usbModifier != 0 ? "usb-modifier-0x" + Integer.toHexString(usbModifier) : KeyEvent.getKeyText(keyCode);
            return key.replace(' ', '_') + (press ? "+" : "-");
        }
    }

    private final Vector<Entry> entries;

    public KeySequence(Vector<Entry> entries) {
        this.entries = entries;
    }

    /** The entries as "Ctrl+ Alt+ Delete+ Delete- Alt- Ctrl-". */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (Entry entry : entries) {
            text.append(text.length() > 0 ? " " : "").append(entry);
        }
        return text.toString();
    }
}
