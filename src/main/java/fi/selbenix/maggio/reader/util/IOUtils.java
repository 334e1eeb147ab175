/*
 * Static helpers for cleanup code where a failure must not throw: closing a stream and abandoning
 * an AtomicFile write both swallow any exception.
 */
package fi.selbenix.maggio.reader.util;

import androidx.core.util.AtomicFile;

import java.io.Closeable;
import java.io.FileOutputStream;

public class IOUtils {
    private IOUtils() {
    }

    public static void closeSilently(Closeable closeable) {
        // Null is accepted so callers can pass a stream that was never opened.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Abandons an AtomicFile write, leaving the previous file in place.
     */
    public static void failSilently(AtomicFile atomicFile, FileOutputStream outputStream) {
        // Without a stream there is no write to abandon.
        if (outputStream != null) {
            try {
                atomicFile.failWrite(outputStream);
            } catch (Exception ignored) {
            }
        }
    }
}
