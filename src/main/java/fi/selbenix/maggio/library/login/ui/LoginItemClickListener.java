/*
 * Opens the URL of one login item with CommonIntentLauncher.openUrl, using the activity as
 * context, when its view is clicked.
 */
package fi.selbenix.maggio.library.login.ui;

import android.view.View;

import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.maggio.library.login.model.LoginViewItem;

import java.util.Objects;

public final class LoginItemClickListener implements View.OnClickListener {
    public final LoginActivity activity;
    public final LoginViewItem item;

    @Override public final void onClick(View v) {
        LoginActivity activity = this.activity;
        LoginViewItem item = this.item;
        // Fails with NullPointerException before any launch if the listener was built without an
        // activity.
        Objects.requireNonNull(activity);
        CommonIntentLauncher.openUrl(item.url, activity);
    }

    public LoginItemClickListener(LoginActivity activity, LoginViewItem item) {
        this.activity = activity;
        this.item = item;
    }
}
