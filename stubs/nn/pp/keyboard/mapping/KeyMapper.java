/*
 * Stand-in for the outside engine's key mapper (nn.pp.keyboard.mapping): one table for the US PC
 * keyboard that turns set-1 scan codes into java.awt.event.KeyEvent VK codes and USB HID usages,
 * and VK codes into X11 keysyms.
 */
package nn.pp.keyboard.mapping;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Scan codes are PC set 1; extended (0xE0) keys are 128 + their code, e.g. 200 for Up.
 */
public class KeyMapper {

    /** Scan code, VK code, USB HID usage. */
    private static final int[][] KEYS = {
        {1, KeyEvent.VK_ESCAPE, 0x29},
        {2, KeyEvent.VK_1, 0x1E},
        {3, KeyEvent.VK_2, 0x1F},
        {4, KeyEvent.VK_3, 0x20},
        {5, KeyEvent.VK_4, 0x21},
        {6, KeyEvent.VK_5, 0x22},
        {7, KeyEvent.VK_6, 0x23},
        {8, KeyEvent.VK_7, 0x24},
        {9, KeyEvent.VK_8, 0x25},
        {10, KeyEvent.VK_9, 0x26},
        {11, KeyEvent.VK_0, 0x27},
        {12, KeyEvent.VK_MINUS, 0x2D},
        {13, KeyEvent.VK_EQUALS, 0x2E},
        {14, KeyEvent.VK_BACK_SPACE, 0x2A},
        {15, KeyEvent.VK_TAB, 0x2B},
        {16, KeyEvent.VK_Q, 0x14},
        {17, KeyEvent.VK_W, 0x1A},
        {18, KeyEvent.VK_E, 0x08},
        {19, KeyEvent.VK_R, 0x15},
        {20, KeyEvent.VK_T, 0x17},
        {21, KeyEvent.VK_Y, 0x1C},
        {22, KeyEvent.VK_U, 0x18},
        {23, KeyEvent.VK_I, 0x0C},
        {24, KeyEvent.VK_O, 0x12},
        {25, KeyEvent.VK_P, 0x13},
        {26, KeyEvent.VK_OPEN_BRACKET, 0x2F},
        {27, KeyEvent.VK_CLOSE_BRACKET, 0x30},
        {28, KeyEvent.VK_ENTER, 0x28},
        {29, KeyEvent.VK_CONTROL, 0xE0},
        {30, KeyEvent.VK_A, 0x04},
        {31, KeyEvent.VK_S, 0x16},
        {32, KeyEvent.VK_D, 0x07},
        {33, KeyEvent.VK_F, 0x09},
        {34, KeyEvent.VK_G, 0x0A},
        {35, KeyEvent.VK_H, 0x0B},
        {36, KeyEvent.VK_J, 0x0D},
        {37, KeyEvent.VK_K, 0x0E},
        {38, KeyEvent.VK_L, 0x0F},
        {39, KeyEvent.VK_SEMICOLON, 0x33},
        {40, KeyEvent.VK_QUOTE, 0x34},
        {41, KeyEvent.VK_BACK_QUOTE, 0x35},
        {42, KeyEvent.VK_SHIFT, 0xE1},
        {43, KeyEvent.VK_BACK_SLASH, 0x31},
        {44, KeyEvent.VK_Z, 0x1D},
        {45, KeyEvent.VK_X, 0x1B},
        {46, KeyEvent.VK_C, 0x06},
        {47, KeyEvent.VK_V, 0x19},
        {48, KeyEvent.VK_B, 0x05},
        {49, KeyEvent.VK_N, 0x11},
        {50, KeyEvent.VK_M, 0x10},
        {51, KeyEvent.VK_COMMA, 0x36},
        {52, KeyEvent.VK_PERIOD, 0x37},
        {53, KeyEvent.VK_SLASH, 0x38},
        {54, KeyEvent.VK_SHIFT, 0xE5},
        {55, KeyEvent.VK_MULTIPLY, 0x55},
        {56, KeyEvent.VK_ALT, 0xE2},
        {57, KeyEvent.VK_SPACE, 0x2C},
        {58, KeyEvent.VK_CAPS_LOCK, 0x39},
        {59, KeyEvent.VK_F1, 0x3A},
        {60, KeyEvent.VK_F2, 0x3B},
        {61, KeyEvent.VK_F3, 0x3C},
        {62, KeyEvent.VK_F4, 0x3D},
        {63, KeyEvent.VK_F5, 0x3E},
        {64, KeyEvent.VK_F6, 0x3F},
        {65, KeyEvent.VK_F7, 0x40},
        {66, KeyEvent.VK_F8, 0x41},
        {67, KeyEvent.VK_F9, 0x42},
        {68, KeyEvent.VK_F10, 0x43},
        {69, KeyEvent.VK_NUM_LOCK, 0x53},
        {70, KeyEvent.VK_SCROLL_LOCK, 0x47},
        {71, KeyEvent.VK_NUMPAD7, 0x5F},
        {72, KeyEvent.VK_NUMPAD8, 0x60},
        {73, KeyEvent.VK_NUMPAD9, 0x61},
        {74, KeyEvent.VK_SUBTRACT, 0x56},
        {75, KeyEvent.VK_NUMPAD4, 0x5C},
        {76, KeyEvent.VK_NUMPAD5, 0x5D},
        {77, KeyEvent.VK_NUMPAD6, 0x5E},
        {78, KeyEvent.VK_ADD, 0x57},
        {79, KeyEvent.VK_NUMPAD1, 0x59},
        {80, KeyEvent.VK_NUMPAD2, 0x5A},
        {81, KeyEvent.VK_NUMPAD3, 0x5B},
        {82, KeyEvent.VK_NUMPAD0, 0x62},
        {83, KeyEvent.VK_DECIMAL, 0x63},
        {86, KeyEvent.VK_LESS, 0x64},
        {87, KeyEvent.VK_F11, 0x44},
        {88, KeyEvent.VK_F12, 0x45},
        {128 + 0x1C, KeyEvent.VK_ENTER, 0x58},
        {128 + 0x1D, KeyEvent.VK_CONTROL, 0xE4},
        {128 + 0x35, KeyEvent.VK_DIVIDE, 0x54},
        {128 + 0x37, KeyEvent.VK_PRINTSCREEN, 0x46},
        {128 + 0x38, KeyEvent.VK_ALT, 0xE6},
        {128 + 0x47, KeyEvent.VK_HOME, 0x4A},
        {128 + 0x48, KeyEvent.VK_UP, 0x52},
        {128 + 0x49, KeyEvent.VK_PAGE_UP, 0x4B},
        {128 + 0x4B, KeyEvent.VK_LEFT, 0x50},
        {128 + 0x4D, KeyEvent.VK_RIGHT, 0x4F},
        {128 + 0x4F, KeyEvent.VK_END, 0x4D},
        {128 + 0x50, KeyEvent.VK_DOWN, 0x51},
        {128 + 0x51, KeyEvent.VK_PAGE_DOWN, 0x4E},
        {128 + 0x52, KeyEvent.VK_INSERT, 0x49},
        {128 + 0x53, KeyEvent.VK_DELETE, 0x4C},
        {128 + 0x5B, KeyEvent.VK_WINDOWS, 0xE3},
        {128 + 0x5C, KeyEvent.VK_WINDOWS, 0xE7},
        {128 + 0x5D, KeyEvent.VK_CONTEXT_MENU, 0x65},
    };

    /** VK code, X11 keysym, for the keys whose keysym is not their ASCII character. */
    private static final int[][] KEYSYMS = {
        {KeyEvent.VK_ESCAPE, 0xFF1B},
        {KeyEvent.VK_BACK_SPACE, 0xFF08},
        {KeyEvent.VK_TAB, 0xFF09},
        {KeyEvent.VK_ENTER, 0xFF0D},
        {KeyEvent.VK_SPACE, 0x0020},
        {KeyEvent.VK_MINUS, 0x002D},
        {KeyEvent.VK_EQUALS, 0x003D},
        {KeyEvent.VK_OPEN_BRACKET, 0x005B},
        {KeyEvent.VK_CLOSE_BRACKET, 0x005D},
        {KeyEvent.VK_SEMICOLON, 0x003B},
        {KeyEvent.VK_QUOTE, 0x0027},
        {KeyEvent.VK_BACK_QUOTE, 0x0060},
        {KeyEvent.VK_BACK_SLASH, 0x005C},
        {KeyEvent.VK_COMMA, 0x002C},
        {KeyEvent.VK_PERIOD, 0x002E},
        {KeyEvent.VK_SLASH, 0x002F},
        {KeyEvent.VK_LESS, 0x003C},
        {KeyEvent.VK_SHIFT, 0xFFE1},
        {KeyEvent.VK_CONTROL, 0xFFE3},
        {KeyEvent.VK_CAPS_LOCK, 0xFFE5},
        {KeyEvent.VK_ALT, 0xFFE9},
        {KeyEvent.VK_ALT_GRAPH, 0xFE03},
        {KeyEvent.VK_WINDOWS, 0xFFEB},
        {KeyEvent.VK_META, 0xFFE7},
        {KeyEvent.VK_CONTEXT_MENU, 0xFF67},
        {KeyEvent.VK_NUM_LOCK, 0xFF7F},
        {KeyEvent.VK_SCROLL_LOCK, 0xFF14},
        {KeyEvent.VK_PAUSE, 0xFF13},
        {KeyEvent.VK_PRINTSCREEN, 0xFF61},
        {KeyEvent.VK_HOME, 0xFF50},
        {KeyEvent.VK_LEFT, 0xFF51},
        {KeyEvent.VK_UP, 0xFF52},
        {KeyEvent.VK_RIGHT, 0xFF53},
        {KeyEvent.VK_DOWN, 0xFF54},
        {KeyEvent.VK_PAGE_UP, 0xFF55},
        {KeyEvent.VK_PAGE_DOWN, 0xFF56},
        {KeyEvent.VK_END, 0xFF57},
        {KeyEvent.VK_INSERT, 0xFF63},
        {KeyEvent.VK_DELETE, 0xFFFF},
        {KeyEvent.VK_MULTIPLY, 0xFFAA},
        {KeyEvent.VK_ADD, 0xFFAB},
        {KeyEvent.VK_SUBTRACT, 0xFFAD},
        {KeyEvent.VK_DECIMAL, 0xFFAE},
        {KeyEvent.VK_DIVIDE, 0xFFAF},
    };

    private final Map<Integer, Integer> keyCodes = new HashMap<>();
    private final Map<Integer, Integer> keySyms = new HashMap<>();
    private final KeyTable keyTable;

    KeyMapper() {
        Map<Integer, KeyTable.Key> keys = new HashMap<>();
        for (int[] row : KEYS) {
            keyCodes.put(row[0], row[1]);
            keys.put(row[0], new KeyTable.Key(row[2]));
        }
        keyTable = new KeyTable(keys);
        for (int[] row : KEYSYMS) {
            keySyms.put(row[0], row[1]);
        }
        // Letters map to their lower-case keysym, digits to their own character.
        for (int vk = KeyEvent.VK_A; vk <= KeyEvent.VK_Z; vk++) {
            keySyms.put(vk, Character.toLowerCase(vk));
        }
        for (int vk = KeyEvent.VK_0; vk <= KeyEvent.VK_9; vk++) {
            keySyms.put(vk, vk);
        }
        for (int n = 0; n < 10; n++) {
            keySyms.put(KeyEvent.VK_NUMPAD0 + n, 0xFFB0 + n);
        }
        for (int n = 0; n < 12; n++) {
            keySyms.put(KeyEvent.VK_F1 + n, 0xFFBE + n);
        }
    }

    /**
     * The VK code of a set-1 scan code; the US table serves every locale. VK_UNDEFINED (0) when
     * the scan code is unknown.
     */
    public int toKeyCode(short scanCode, Locale locale) {
        return keyCodes.getOrDefault((int) scanCode, KeyEvent.VK_UNDEFINED);
    }

    /** The X11 keysym of a VK code, 0 when unknown. */
    public int toKeySym(short keyCode) {
        return keySyms.getOrDefault((int) keyCode, 0);
    }

    public KeyTable getKeyTable() {
        return keyTable;
    }
}
