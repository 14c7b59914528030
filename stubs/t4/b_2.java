package t4;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Stand-in for Kotlin's File.copyTo (outside code, renamed by the shrinker): fails if the target exists. */
public final class b_2 {

    public static File a(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath());
        return to;
    }
}
