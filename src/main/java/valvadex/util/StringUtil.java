/*
 * Helpers that accept null: isEmpty counts null as empty, and limiting returns null and short
 * strings unchanged.
 */
package valvadex.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Cuts s to its first max chars. */
    public static String limiting(String s, int max) {
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }
}
