package Z0;

/** MainActivity's companion object. */
public final class b_2 {
}
