package I1;

import java.io.Closeable;

/** Stand-in for Kotlin's closeFinally (outside code, renamed by the shrinker). */
public final class l8 {

    /** Closes the closeable; a failure to close is kept with the cause that is already thrown. */
    public static void a(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable t) {
            cause.addSuppressed(t);
        }
    }
}
