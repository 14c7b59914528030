package E3;

import F3.b_2;

/** Stand-in for the Flutter engine (outside code): holds its Dart executor. */
public final class c_2 {

    public final b_2 c = new b_2();
}
