package k4;

/** Stand-in for Kotlin's Pair (outside code, renamed by the shrinker). */
public final class c_2 {

    public final Object a;
    public final Object b;

    public c_2(Object first, Object second) {
        this.a = first;
        this.b = second;
    }
}
