package l4;

import java.util.Collections;
import java.util.List;

/** Stand-in for Kotlin's empty list (outside code, renamed by the shrinker). */
public final class q_2 {

    public static final List Q = Collections.emptyList();
}
