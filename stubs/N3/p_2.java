package N3;

import O3.q_2;

/** Stand-in for the result that Flutter hands a handler (outside code): keeps the reply for the Dart side. */
public final class p_2 implements q_2 {

    public Object value;
    public String code;
    public String message;
    public boolean notImplemented;

    @Override
    public void a() {
        notImplemented = true;
    }

    @Override
    public void b(String code, String message, Object details) {
        this.code = code;
        this.message = message;
    }

    @Override
    public void c(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        if (notImplemented)
            return "not implemented";
        return code != null ? "error " + code + ": " + message : String.valueOf(value);
    }
}
