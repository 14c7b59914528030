package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Flutter's binary messenger (outside code): delivers a call from the Dart side to the handler of its channel. */
public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Sends a call on a channel, as the Dart UI does, and returns its reply. */
    public Reply send(String channel, MethodCall call) {
        Reply reply = new Reply();
        // Unlike Flutter, delivery is synchronous and an unregistered channel throws.
        handlers.get(channel).onMethodCall(call, reply);
        return reply;
    }
}
