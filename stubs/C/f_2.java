package C;

import O3.e_2;
import O3.o_2;

/** Stand-in for Flutter's method channel (outside code): registers a handler under the channel's name. */
public final class f_2 {

    private final e_2 messenger;
    private final String name;

    public f_2(e_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public final void W(o_2 handler) {
        messenger.a(name, handler);
    }
}
