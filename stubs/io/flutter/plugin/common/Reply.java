package io.flutter.plugin.common;

/** Part of the stand-in for Flutter (outside code): the result handed to a handler, kept for the Dart side to read. */
public final class Reply implements MethodChannel.Result {

    public Object value;
    public String code;
    public String message;
    public boolean notImplemented;

    @Override
    public void success(Object result) {
        this.value = result;
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        // Discards errorDetails, which Flutter would send back to the Dart side with the code and
        // message.
        this.code = errorCode;
        this.message = errorMessage;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
    }

    @Override
    public String toString() {
        if (notImplemented)
            return "not implemented";
        return code != null ? "error " + code + ": " + message : String.valueOf(value);
    }
}
