/*
 * Stand-in for the outside library's translation helper (nn.pp): no bundles exist, so the English
 * text comes back unchanged.
 */
package nn.pp.common;

public final class Messages {

    private Messages() {
    }

    public static String get(String text) {
        return text;
    }
}
