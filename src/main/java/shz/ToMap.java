/*
 * Collects a stream into a LinkedHashMap in encounter order, even for parallel streams, since it
 * uses forEachOrdered.
 */
package shz;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public final class ToMap {

    /**
     * 按流的顺序收集到按元素个数创建的Map，相同的键取后者
     */
    public static <T, K, V> Map<K, V> explicitCollect(Stream<T> stream, Function<? super T, ? extends K> keyMapper,
                                                      Function<? super T, ? extends V> valueMapper, int size) {
        // The capacity lets size entries fit without rehashing at the default load factor: size 12
        // gives 12 / 0.75 + 1 = 17.
        Map<K, V> map = new LinkedHashMap<>((int) (size / 0.75f) + 1);
        stream.forEachOrdered(t -> map.put(keyMapper.apply(t), valueMapper.apply(t)));
        return map;
    }
}
