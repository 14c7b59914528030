package O3;

import java.util.Map;

/** Stand-in for Flutter's method call (outside code): the method's name and its arguments. */
public final class n_2 {

    public final String a;
    public final Object b;

    public n_2(String method, Object arguments) {
        this.a = method;
        this.b = arguments;
    }

    /** The argument under key, or null. */
    public final Object a(String key) {
        return b == null ? null : ((Map<?, ?>) b).get(key);
    }
}
