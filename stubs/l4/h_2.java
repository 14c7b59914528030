package l4;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for Kotlin's array-to-list functions (outside code, renamed by the shrinker). */
public final class h_2 {

    public static List b(Object[] array) {
        return Arrays.asList(array);
    }

    public static <T> List<T> l(T[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }
}
