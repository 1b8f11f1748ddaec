/*
 * Thin wrapper over String.format, using the default formatting locale.
 */
package shz;

public final class Help {

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }
}
