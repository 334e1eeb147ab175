package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.preview.ui.AuthorLoginActivity;

/**
 * Starts the sign-in screen (the author login in a preview build) for a result under request code 1 (LibraryActivity and
 * ProductDetailActivity read it back). The URI, if any, is the intent's data.
 */
public final class ActivityHelpers {
    public static final int REQUEST_CODE_SIGN_IN = 1;

    private ActivityHelpers() {
    }

    public static void startSignInForResult(@NonNull Activity activity) {
        startSignInForResult(activity, null, null);
    }

    public static void startSignInForResult(@NonNull Activity activity, @Nullable Uri uri, @Nullable Bundle data) {
        // A preview build signs its authors in against the author server.
        final Intent intent = new Intent(activity, LibraryDeployment.isPreview() ? AuthorLoginActivity.class : LoginActivity.class);
        if (uri != null) {
            intent.setData(uri);
        }
        if (data != null) {
            intent.putExtras(data);
        }
        activity.startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
    }
}
