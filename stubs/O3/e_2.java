package O3;

import N3.p_2;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Flutter's binary messenger (outside code): delivers a call from the Dart side to the handler of its channel. */
public final class e_2 {

    private final Map<String, o_2> handlers = new HashMap<>();

    public final void a(String channel, o_2 handler) {
        handlers.put(channel, handler);
    }

    /** Sends a call on a channel, as the Dart UI does, and returns its reply. */
    public final p_2 b(String channel, n_2 call) {
        p_2 reply = new p_2();
        handlers.get(channel).a(call, reply);
        return reply;
    }
}
