/*
 * Property-copy helpers that extend Spring's BeanUtils statics and delegate each copy to
 * ToObject.copyProperty. The target is either a given object or a new instance of a class, and
 * ignored property names are filtered out of the copy.
 */
package shz.spring;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.beans.BeanUtils;

import shz.ToList;
import shz.ToObject;
import shz.ToSet;

public class ReflectionBean extends BeanUtils {

    public static <T> T copy(Object source, T target) {
        return ToObject.copyProperty(source, target);
    }

    public static <T> T copy(Object source, T target, String... ignoreProperties) {
        // The ignored names become a set, and the filter passes only property names not in it.
        Set<String> set = ToSet.asSet(ignoreProperties);
        return ToObject.copyProperty(source, target, s -> !set.contains(s));
    }

    public static <T> T copy(Object source, Class<T> cls) {
        return ToObject.copyProperty(source, cls);
    }

    public static <T> T copy(Object source, Class<T> cls, String... ignoreProperties) {
        Set<String> set = ToSet.asSet(ignoreProperties);
        return ToObject.copyProperty(source, cls, s -> !set.contains(s));
    }

    public static <T> List<T> copies(Collection<?> sources, Class<T> cls) {
        // Collects one copy per source, in stream order, into a list sized by sources.size().
        return ToList.explicitCollect(sources.stream().map(source -> ToObject.copyProperty(source, cls)), sources.size());
    }

    public static <T> List<T> copies(Collection<?> sources, Class<T> cls, String... ignoreProperties) {
        Set<String> set = ToSet.asSet(ignoreProperties);
        return ToList.explicitCollect(sources.stream()
                .map(source -> ToObject.copyProperty(source, cls, s -> !set.contains(s))), sources.size());
    }
}
