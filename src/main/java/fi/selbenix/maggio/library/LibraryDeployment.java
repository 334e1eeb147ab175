/*
 * Supplies deployment-specific settings: the Sentry DSN read by Librarian's crash setup,
 * assertions switched to non-debug mode, and preview mode fixed off.
 */
package fi.selbenix.maggio.library;

import android.content.Context;

import androidx.annotation.NonNull;

import fi.kymensanomat.android.R;
import fi.selbenix.common.Assertions;

public class LibraryDeployment {

    @NonNull
    public static String getSentryId(@NonNull Context context) {
        return context.getString(R.string.m_sentry_id);
    }

    public static void setAssertDebugMode() {
        Assertions.setDebugBuild(false);
    }

    public static boolean isPreview() {
        return false;
    }
}
