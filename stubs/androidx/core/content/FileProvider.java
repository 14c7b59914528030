package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/** Stand-in for AndroidX's FileProvider (outside code): getUriForFile gives a content URI that names the file. */
public class FileProvider {

    public static Uri getUriForFile(Context context, String authority, File file) {
        // AndroidX maps configured roots and rejects other files; this does neither.
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }
}
