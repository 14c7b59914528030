package O3;

import N3.p_2;

/** Stand-in for Flutter's method call handler (outside code). */
public interface o_2 {

    void a(n_2 call, p_2 result);
}
