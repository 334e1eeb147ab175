/*
 * Picks sign-in titles: a non-empty title from the user's AppConfig wins; otherwise a localized
 * fallback is used. userProfile must not be null, since both methods read its AppConfig.
 */
package fi.selbenix.maggio.library.util;

import android.text.TextUtils;

import fi.kymensanomat.android.R;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.model.LoginViewItem;

public class UiStringHelper {

    public static String getSignInTitle(final LocaleContext localeContext,
                                        final UserProfile userProfile) {
        String signInTitle = null;
        final AppConfig appConfig = userProfile.getAppConfig();
        if (appConfig != null) {
            signInTitle = appConfig.signInTitle;
        }
        // A missing config or a null or empty title falls back to the localized card title
        // resource.
        return TextUtils.isEmpty(signInTitle) ? localeContext.getString(R.string.ui_sign_in_card_title) : signInTitle;
    }

    public static String getSignInFormTitle(final UiStringMapper uiStringMapper,
                                            final UserProfile userProfile,
                                            final LoginViewItem viewItem) {
        String appConfigTitle = null;
        final AppConfig appConfig = userProfile.getAppConfig();
        if (appConfig != null) {
            appConfigTitle = appConfig.signInFormTitle;
        }

        String mappedTitle = null;
        if (viewItem != null) {
            mappedTitle = viewItem.title;
        }
        // The fallback passes the login view item's title through UiStringMapper; with no view
        // item the mapper receives null and this returns null.
        return TextUtils.isEmpty(appConfigTitle) ? uiStringMapper.getResourceString(mappedTitle) : appConfigTitle;

    }

}
