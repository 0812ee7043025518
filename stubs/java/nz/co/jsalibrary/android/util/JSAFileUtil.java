// Stands in for the unavailable jsalibrary utility library: file helpers.
package nz.co.jsalibrary.android.util;

import java.io.File;
import java.io.IOException;

public class JSAFileUtil {

    public static String buildPath(String... parts) {
        return String.join(File.separator, parts);
    }

    /** Deletes a file, or a directory with everything in it. */
    public static void deleteFileOrDirectory(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteFileOrDirectory(child);
        }
        if (!file.delete() && file.exists()) throw new IOException("Could not delete " + file);
    }
}
