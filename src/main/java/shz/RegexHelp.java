/*
 * Compiles the regex on every call. A group number above the pattern's group count throws
 * IndexOutOfBoundsException.
 */
package shz;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexHelp {

    /**
     * 第一个匹配的指定分组，无匹配时为null
     */
    public static String find(CharSequence input, int flags, String regex, int group) {
        Matcher matcher = Pattern.compile(regex, flags).matcher(input);
        return matcher.find() ? matcher.group(group) : null;
    }
}
