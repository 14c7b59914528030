package w4;

import java.util.Objects;

/** Stand-in for Kotlin's null checks (outside code, renamed by the shrinker). */
public final class g {

    public static void d(Object value, String expression) {
        Objects.requireNonNull(value, expression);
    }

    public static void e(Object value, String parameter) {
        Objects.requireNonNull(value, parameter);
    }
}
