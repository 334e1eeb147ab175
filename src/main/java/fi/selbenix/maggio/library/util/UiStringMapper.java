/*
 * Holds a single, eagerly filled table from fixed English login labels to string resource IDs,
 * together with a LocaleContext taken once when the enum is first initialized. getResourceString
 * looks up an exact label and returns the localized text from that context; null input returns
 * null, and any other lookup failure returns the input unchanged.
 */
package fi.selbenix.maggio.library.util;

import fi.kymensanomat.android.R;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Login view items are provided as simple strings. For localized UI strings, we
 * consume them via resources. This util maps the default strings to their respective
 * Android string resources; strings without a mapping are returned unchanged.
 */
public enum UiStringMapper {

    INSTANCE;

    private final LocaleContext mLocaleContext;

    private final Map<String, Integer> mStringMap;

    UiStringMapper() {
        mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();

        mStringMap = new HashMap<>();
        // Keys are matched exactly and case-sensitively, so each accepted capitalization needs its
        // own entry.
        mStringMap.put("Sign In", R.string.ui_login_sign_in);
        mStringMap.put("Sign in", R.string.ui_login_sign_in);
        mStringMap.put("Email", R.string.ui_login_email);
        mStringMap.put("Username", R.string.ui_login_username);
        mStringMap.put("Password", R.string.ui_login_password);
        mStringMap.put("Reset password", R.string.ui_login_reset_password);
        mStringMap.put("Activate", R.string.ui_login_activate);
        mStringMap.put("Subscriber number", R.string.ui_login_subscriber_number);
        mStringMap.put("Postal code", R.string.ui_login_postal_code);
        mStringMap.put("Continue", R.string.ui_login_continue);
        mStringMap.put("Forgot email", R.string.ui_login_forgot_email);
        mStringMap.put("To download the issue below", R.string.ui_login_download_issue);
        mStringMap.put("Activate your subscriber account", R.string.ui_login_activate_account);
        mStringMap.put("Did you forget your password?", R.string.ui_login_forget_password);
        mStringMap.put("Fill in your email in the field below", R.string.ui_login_fill_in_email);
        mStringMap.put("Type in your subscriber details below", R.string.ui_login_subscriber_details);
    }

    public String getResourceString(final String string) {

        if (string == null) {
            // Null input returns null before the map is consulted.
            return null;
        }

        try {
            // An unmapped label yields a null Integer, and unboxing it to int throws; the catch
            // below then returns the label itself, so "Login" comes back as "Login".
            final int resourceInt = mStringMap.get(string);
            return mLocaleContext.getString(resourceInt);
        } catch (final Exception e) {
            // This also covers getString failing for a mapped ID, which returns the English label
            // instead.
            return string;
        }
    }
}
