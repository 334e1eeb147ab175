/*
 * Deletes a directory through Helpers.deleteDirectory and turns a RuntimeException from it into a
 * logged warning, so the caller carries on.
 */
package fi.selbenix.common;

import java.io.File;

/**
 * File helpers that never throw.
 */
public final class IOUtils {

    private IOUtils() {
    }

    public static void deleteDirQuietly(File dir) {
        try {
            Helpers.deleteDirectory(dir);
        } catch (RuntimeException e) {
            Log.warn("Cannot delete " + dir, e);
        }
    }
}
