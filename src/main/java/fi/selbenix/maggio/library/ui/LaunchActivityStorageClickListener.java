/*
 * Click listener that passes the captured profile and activity to
 * LaunchActivity.setStorageLocationToInternal for any clicked button or item. It does the same
 * thing the storage cancel listener does on cancel.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.DialogInterface;

import fi.selbenix.maggio.library.UserProfile;

public final class LaunchActivityStorageClickListener
        implements DialogInterface.OnClickListener {
    public final UserProfile profile;
    public final Activity activity;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        LaunchActivity.setStorageLocationToInternal(profile, activity);
    }

    public LaunchActivityStorageClickListener(UserProfile profile, Activity activity) {
        this.profile = profile;
        this.activity = activity;
    }
}
