package io.flutter.plugin.common;

/** Stand-in for Flutter's method channel (outside code): registers a handler under the channel's name. */
public class MethodChannel {

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // Passes the handler on unwrapped, with no codec, unlike Flutter, which wraps it to decode
        // incoming messages.
        messenger.setMessageHandler(name, handler);
    }

    /** A handler of the calls that arrive on a channel. */
    public interface MethodCallHandler {

        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one call. */
    public interface Result {

        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
