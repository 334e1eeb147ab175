package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Starts the sign-in screen for a result under request code 1 (LibraryActivity and
 * ProductDetailActivity read it back). The URI, if any, is the intent's data.
 */
public final class ActivityHelpers {
    public static final int REQUEST_CODE_SIGN_IN = 1;
    /** The sign-in screen; named by class name as the login package is built on its own. */
    static final String SIGN_IN_ACTIVITY = "fi.selbenix.maggio.library.login.ui.LoginActivity";

    private ActivityHelpers() {
    }

    public static void startSignInForResult(@NonNull Activity activity) {
        startSignInForResult(activity, null, null);
    }

    public static void startSignInForResult(@NonNull Activity activity, @Nullable Uri uri, @Nullable Bundle data) {
        final Intent intent = new Intent();
        intent.setClassName(activity, SIGN_IN_ACTIVITY);
        if (uri != null) {
            intent.setData(uri);
        }
        if (data != null) {
            intent.putExtras(data);
        }
        activity.startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
    }
}
