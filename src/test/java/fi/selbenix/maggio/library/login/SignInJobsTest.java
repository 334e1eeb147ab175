package fi.selbenix.maggio.library.login;

import static fi.selbenix.maggio.library.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import fi.kymensanomat.android.R;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.ui.SettingsPageFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * Signing in through the config's login view and signing out from the settings page.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Before
    public void started() throws Exception {
        StubServer.get();
        await("app start", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
    }

    @Test
    public void loginScreenListsTheConfigsItemsAndOpensTheirLinks() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The config's login view has no username and password form, only its two links.
        assertEquals(View.GONE, login.findViewById(R.id.login_form).getVisibility());
        LinearLayout items = login.findViewById(R.id.login_items);
        assertEquals(2, items.getChildCount());
        assertEquals(login.getString(R.string.ui_login_sign_in), ((Button) items.getChildAt(0)).getText().toString());
        assertEquals(login.getString(R.string.ui_login_reset_password), ((Button) items.getChildAt(1)).getText().toString());

        items.getChildAt(1).performClick();
        Intent opened = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:18765/login/reset.html", opened.getDataString());
    }

    @Test
    public void signOutFromSettingsForgetsTheUser() throws Exception {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        UserProfile profile = UserProfile.newInstance(library);
        profile.setTokenAuthorization("abc123");
        profile.setUserName("reader@example.com");
        assertTrue(profile.isAuthenticated());

        SettingsPageFragment settings = SettingsPageFragment.newInstance();
        library.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        settings.requireView().findViewById(R.id.sign_out_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(profile.isAuthenticated());
        assertEquals(null, profile.getAuthorization());
    }
}
