package io.flutter.plugin.common;

import java.util.Map;

/** Stand-in for Flutter's method call (outside code): the method's name and its arguments. */
public final class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, or null. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Arguments that are a JSONObject throw here, unlike Flutter, which reads them.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
