/*
 * Builds an insertion-ordered set from varargs; a repeated value keeps its first position.
 */
package shz;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ToSet {

    @SafeVarargs
    public static <T> Set<T> asSet(T... values) {
        return new LinkedHashSet<>(Arrays.asList(values));
    }
}
