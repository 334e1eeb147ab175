/*
 * Defines a login provider that is identified by a string and initialised with a Context.
 * startLogin reports its outcome through ResultListener, and the provider receives activity
 * results through onActivityResult.
 */
package fi.selbenix.maggio.library.login.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface Authenticator {
    interface ResultListener {
        void onSuccess(String authorizationCode);
        void onError(boolean isUserCancellation, Exception e);
    }

    String getIdentifier();
    void init(Context context);
    void startLogin(Activity activity, ResultListener resultListener);
    void onActivityResult(final int requestCode, final int resultCode, final Intent intent);
    String getAuthorizationHeaderScheme();

    String getDisplayName();
}
