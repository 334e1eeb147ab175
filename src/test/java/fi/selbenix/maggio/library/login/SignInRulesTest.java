/*
 * Robolectric tests for two sign-in rules. ExternalUrlLoginHandler takes an intent only when it is
 * a VIEW intent whose link uses the app's scheme with the login host. It then reports through its
 * callback whether a token signed the profile in. AuthenticatorCreator registers a listed
 * authenticator class only when the config array has an entry whose identifier matches that
 * authenticator's own. The class list also holds a name no class has, and the calls still
 * complete.
 */
package fi.selbenix.maggio.library.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.login.authentication.Authenticator;
import fi.selbenix.maggio.library.login.authentication.AuthenticatorCreator;
import fi.selbenix.maggio.library.login.authentication.Authenticators;
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules sign-in rests on: which links are login callbacks, and which external
 * authenticators the config turns on.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void onlyLoginLinksAreTakenAndOnlyATokenSignsIn() {
        UserProfile profile = UserProfile.newInstance(context);
        List<Boolean> results = new ArrayList<>();
        // Each outcome is appended in order. The assertions read the list only after idling the
        // main looper, so the callback may be posted there rather than run inside
        // checkLoginIntent.
        ExternalUrlLoginHandler handler = new ExternalUrlLoginHandler(profile, ok -> {
            results.add(ok);
            return kotlin.Unit.INSTANCE;
        });

        // These four are each declined with false: a host other than login, ACTION_MAIN with a
        // login link, an intent with no data, and the login path under https.
        assertFalse(handler.checkLoginIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fi.kymensanomat.android://set?token=abc"))));
        assertFalse(handler.checkLoginIntent(new Intent(Intent.ACTION_MAIN, Uri.parse("fi.kymensanomat.android://login?token=abc"))));
        assertFalse(handler.checkLoginIntent(new Intent(Intent.ACTION_MAIN)));
        assertFalse(handler.checkLoginIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://login?token=abc"))));
        // An empty token still counts as a login link and returns true, but it signs nothing in:
        // the callback gets false and the profile stays unauthenticated.
        assertTrue(handler.checkLoginIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fi.kymensanomat.android://login?token="))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), results);
        assertFalse(profile.isAuthenticated());

        // A non-empty token t1 succeeds. The callback's second entry is true, and the profile's
        // authorization value ends with that token.
        assertTrue(handler.checkLoginIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("fi.kymensanomat.android://login?token=t1&username=reader%40example.com"))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false, true), results);
        assertEquals("MaggioBearer t1", profile.getAuthorization());
    }

    @Test
    public void authenticatorsAreRegisteredOnlyWhenTheConfigNamesThem() {
        String[] classes = {ConfiguredAuthenticator.class.getName(), "fi.example.NoSuchAuthenticator"};
        // No external authenticators in the config: nothing is registered.
        AuthenticatorCreator.createAuthenticators(classes, null, context);
        assertNull(Authenticators.INSTANCE.getAuthenticator("stand-in"));

        AppConfig.ExternalAuthenticatorConfig other = new AppConfig.ExternalAuthenticatorConfig();
        other.identifier = "other";
        AuthenticatorCreator.createAuthenticators(classes, new AppConfig.ExternalAuthenticatorConfig[]{other}, context);
        assertNull(Authenticators.INSTANCE.getAuthenticator("stand-in"));

        AppConfig.ExternalAuthenticatorConfig named = new AppConfig.ExternalAuthenticatorConfig();
        named.identifier = "stand-in";
        AuthenticatorCreator.createAuthenticators(classes, new AppConfig.ExternalAuthenticatorConfig[]{other, named}, context);
        ConfiguredAuthenticator registered = (ConfiguredAuthenticator) Authenticators.INSTANCE.getAuthenticator("stand-in");
        assertEquals(context, registered.context);
    }

    /** An external login provider as the config can name one; it only records its start. */
    public static class ConfiguredAuthenticator implements Authenticator {
        /**
         * Set only by init, so the test can read it to prove the creator initialised the instance.
         */
        Context context;

        @Override public String getIdentifier() { return "stand-in"; }
        @Override public void init(Context context) { this.context = context; }
        @Override public void startLogin(Activity activity, ResultListener resultListener) { }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent intent) { }
        @Override public String getAuthorizationHeaderScheme() { return "Bearer"; }
        @Override public String getDisplayName() { return "Stand-in"; }
    }
}
