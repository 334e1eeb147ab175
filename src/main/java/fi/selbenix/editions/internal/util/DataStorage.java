package fi.selbenix.editions.internal.util;

import android.content.Context;

import fi.selbenix.common.StorageOption;

import java.io.File;

/**
 * Where the e-paper library keeps its files, at the user's chosen storage location.
 */
public final class DataStorage {
    private DataStorage() {}

    /**
     * The files dir of the storage location; null when external storage is chosen but absent.
     */
    public static File filesDir(Context context, StorageOption storageOption) {
        if (storageOption == StorageOption.EXTERNAL) {
            return StorageOption.sdCardFilesDir(context);
        }
        return context.getFilesDir();
    }

    /**
     * The downloaded issues, one directory per issue guid.
     */
    public static File issuesCacheDir(Context context, StorageOption storageOption) {
        File dir = filesDir(context, storageOption);
        return dir != null ? new File(dir, "issues") : new File(context.getFilesDir(), "issues");
    }

    public static File issueDir(Context context, StorageOption storageOption, String guid) {
        return new File(issuesCacheDir(context, storageOption), guid);
    }

    public static File maggioNewsDir(Context context, StorageOption storageOption) {
        File dir = filesDir(context, storageOption);
        return dir != null ? new File(dir, "news") : null;
    }
}
