/*
 * Blank checks: a char sequence is blank when it is null or contains only Character.isWhitespace
 * characters, including zero-length input. A map is non-blank when it is non-null and non-empty.
 */
package shz;

import java.util.Map;

public final class Validator {

    public static boolean isBlank(CharSequence cs) {
        if (cs == null) return true;
        for (int i = 0; i < cs.length(); i++)
            if (!Character.isWhitespace(cs.charAt(i))) return false;
        return true;
    }

    public static boolean nonBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    public static boolean nonBlank(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}
