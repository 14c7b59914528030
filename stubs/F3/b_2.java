package F3;

import O3.e_2;

/** Stand-in for Flutter's Dart executor (outside code): holds the binary messenger. */
public final class b_2 {

    public final e_2 U = new e_2();
}
