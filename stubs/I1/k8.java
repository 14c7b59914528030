package I1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stand-in for Kotlin's InputStream.copyTo (outside code, renamed by the shrinker). */
public final class k8 {

    public static long a(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }
}
