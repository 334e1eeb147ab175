/*
 * Two storage locations with a fixed integer code each (INTERNAL 0, EXTERNAL 1) and detection of a
 * removable card. sdCardFilesDir scans the app-specific external directories that the Context
 * reports and returns the first one that is removable and not emulated. availableStorageOptions
 * offers EXTERNAL only when such a directory exists.
 */
package fi.selbenix.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;

import java.io.File;

public enum StorageOption {
    INTERNAL,
    EXTERNAL;

    /**
     * integerValue and enumValue must stay inverse. enumValue throws IllegalArgumentException for
     * any other number, such as 2.
     */
    private static final int INT_INTERNAL = 0;
    private static final int INT_EXTERNAL = 1;

    public int integerValue() {
        switch (this) {
            case INTERNAL:
                return INT_INTERNAL;
            case EXTERNAL:
                return INT_EXTERNAL;
        }

        throw new IllegalStateException("Unknown value");
    }

    public static StorageOption enumValue(final int intValue) {
        switch (intValue) {
            case INT_INTERNAL:
                return INTERNAL;
            case INT_EXTERNAL:
                return EXTERNAL;
        }

        throw new IllegalArgumentException("Unknown value");
    }

    public static StorageOption[] availableStorageOptions(final Context context) {
        // The directories are rescanned on every call, so the result follows card insertion or
        // removal.
        if (sdCardFilesDir(context) == null) {
            return new StorageOption[]{INTERNAL};
        }

        return new StorageOption[]{INTERNAL, EXTERNAL};
    }

    @SuppressLint("SdCardPath")
    private static String[] knownSdCardPaths() {
        return new String[] {
                "/storage/sdcard1",
                "/storage/extsdcard",
                "/storage/sdcard0/external_sdcard",
                "/mnt/extsdcard",
                "/mnt/sdcard/external_sd",
                "/mnt/external_sd",
                "/mnt/media_rw/sdcard1",
                "/removable/microsd",
                "/mnt/emmc",
                "/storage/external_SD",
                "/storage/ext_sd",
                "/storage/removable/sdcard1",
                "/data/sdext",
                "/data/sdext2",
                "/data/sdext3",
                "/data/sdext4",
                "/sdcard1",
                "/sdcard2",
                "/storage/microsd",
                "/storage/extSdCard"
        };
    }

    public static File sdCardFilesDir(final Context context) {
        // Entries can be null for a volume that is not currently available, which is why the loop
        // skips them.
        File[] filesDirs = context.getExternalFilesDirs(null);
        for (File f : filesDirs) {
            if (f == null) {
                continue;
            }
            boolean isRemovable = false;
            boolean isEmulated = false;
            // A failure in either check is logged at WARN and leaves its flag false, so that
            // directory is not chosen.
            try {
                isRemovable = Environment.isExternalStorageRemovable(f);
            } catch (Exception e) {
                // Log and treat as not removable.
                Log.warn(e);
            }

            try {
                isEmulated = Environment.isExternalStorageEmulated(f);
            } catch (Exception e) {
                // Log and treat as not emulated.
                Log.warn(e);
            }

            // Emulated storage is excluded even if it is also reported as removable.
            boolean isSdCard = isRemovable && !isEmulated;

            if (isSdCard) {
                return f;
            }
        }

        return null;
    }
}
