package l4;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import k4.c_2;

/** Stand-in for Kotlin's map builders (outside code, renamed by the shrinker). */
public final class t_2 {

    /** The capacity of a hash map that holds n entries. */
    public static int b(int n) {
        return n < 3 ? n + 1 : (int) (n / 0.75f + 1f);
    }

    public static Map c(c_2 pair) {
        return Collections.singletonMap(pair.a, pair.b);
    }

    public static Map d(c_2[] pairs) {
        LinkedHashMap<Object, Object> map = new LinkedHashMap<>(b(pairs.length));
        e(map, pairs);
        return map;
    }

    public static void e(Map map, c_2[] pairs) {
        for (c_2 pair : pairs)
            map.put(pair.a, pair.b);
    }
}
