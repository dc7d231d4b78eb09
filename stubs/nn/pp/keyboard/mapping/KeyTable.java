/*
 * Stand-in for the outside engine's key table (nn.pp.keyboard.mapping): the USB HID usage and
 * modifier bit of each PC set-1 scan code, filled by KeyMapper.
 */
package nn.pp.keyboard.mapping;

import java.util.Map;

/**
 * Looks up keys by scan code; extended (0xE0) keys are 128 + their code.
 */
public final class KeyTable {

    private static final Key NO_KEY = new Key(0);

    private final Map<Integer, Key> keys;

    KeyTable(Map<Integer, Key> keys) {
        this.keys = Map.copyOf(keys);
    }

    /** The key for the scan code; a key with usage 0 and no modifier when it is unknown. */
    public Key getKey(int scanCode) {
        return keys.getOrDefault(scanCode, NO_KEY);
    }

    /** One key's USB HID keyboard usage. */
    public static final class Key {

        private final int usbCode;

        Key(int usbCode) {
            this.usbCode = usbCode;
        }

        /** The USB HID keyboard usage id, 0 when unknown. */
        public int getUsbCode() {
            return usbCode;
        }

        /**
         * The HID modifier bit for the eight modifier keys (usages 0xE0-0xE7: LCtrl 0x01 ...
         * RGui 0x80), 0 for every other key.
         */
        public int getUsbModifier() {
            return usbCode >= 0xE0 && usbCode <= 0xE7 ? 1 << (usbCode - 0xE0) : 0;
        }

        @Override
        public String toString() {
            return "Key[usb=0x" + Integer.toHexString(usbCode) + "]";
        }
    }
}
