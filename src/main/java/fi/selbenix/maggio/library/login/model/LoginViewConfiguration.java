package fi.selbenix.maggio.library.login.model;

import com.google.gson.annotations.SerializedName;

import fi.kymensanomat.android.R;
import fi.selbenix.editions.internal.util.LocaleContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The app config's "loginview_configuration": the login screen's title, whether it shows the
 * username and password form, and its links.
 */
public class LoginViewConfiguration {
    @SerializedName("title")
    public String title;

    @SerializedName("basic_login")
    public boolean basicLogin;

    @SerializedName("paywall_sign_in")
    public boolean paywallSignIn;

    @SerializedName("items")
    public List<LoginViewItem> items = new ArrayList<>();

    public boolean isPaywallSignInConfiguration() {
        return paywallSignIn;
    }

    /** The plain username and password form, used when the config has no login view. */
    public static LoginViewConfiguration createBasicLoginConfiguration(LocaleContext localeContext) {
        LoginViewConfiguration configuration = new LoginViewConfiguration();
        configuration.title = localeContext.getString(R.string.ui_login_sign_in);
        configuration.basicLogin = true;
        return configuration;
    }
}
