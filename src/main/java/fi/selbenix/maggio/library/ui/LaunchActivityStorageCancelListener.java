/*
 * Cancel listener that falls back to internal storage when the dialog is cancelled, passing the
 * captured profile and activity to LaunchActivity.setStorageLocationToInternal; it keeps no other
 * state.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.DialogInterface;

import fi.selbenix.maggio.library.UserProfile;

public final class LaunchActivityStorageCancelListener
        implements DialogInterface.OnCancelListener {
    public final UserProfile profile;
    public final Activity activity;

    @Override
    public final void onCancel(DialogInterface dialog) {
        LaunchActivity.setStorageLocationToInternal(profile, activity);
    }

    public LaunchActivityStorageCancelListener(UserProfile profile, Activity activity) {
        this.profile = profile;
        this.activity = activity;
    }
}
