/*
 * Drives the author sign-in and account picker screens against the stub author server after
 * waiting for the app to reach AppState.OK. The sign-in test tries a wrong password, an author
 * with no accounts and a valid login, checking the error shown, that the screen stays open and
 * what ends up in UserProfile. The picker test seeds a stored sign-in response with two accounts
 * and checks the list order, the checked row and the effects of picking the other account.
 */
package fi.selbenix.maggio.library.preview;

import static fi.selbenix.maggio.library.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import fi.kymensanomat.android.R;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity;
import fi.selbenix.maggio.library.preview.ui.AuthorLoginActivity;
import fi.selbenix.maggio.library.preview.util.AuthorUtils;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * The preview build's author sign-in and account switch, started directly (this build is not a
 * preview one), against the stub author server.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewAccountsTest {

    @Before
    public void started() throws Exception {
        StubServer.get();
        await("app start", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
    }

    /**
     * Fills in both fields and presses the login button; the outcome arrives later and must be
     * awaited.
     */
    private static void signIn(AuthorLoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void authorLoginChecksThePasswordAndKeepsTheAccounts() throws Exception {
        AuthorLoginActivity login = Robolectric.buildActivity(AuthorLoginActivity.class).setup().get();
        UserProfile profile = UserProfile.newInstance(login);

        signIn(login, "author@example.com", "wrong");
        // The refusal comes as an alert dialog once the server has answered.
        await("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.ui_error_incorrect_password), shadowOf(alert).getMessage().toString());
        assertFalse(login.isFinishing());
        assertFalse(profile.isAuthenticated());

        // An author with no accounts yet is told so and stays signed out.
        signIn(login, "new.author@example.com", "s3cret");
        // Waits for a dialog other than the earlier refusal, since the latest dialog stays that
        // one until a new one appears.
        await("no accounts", () -> ShadowAlertDialog.getLatestAlertDialog() != alert);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith(login.getString(R.string.ui_error_connection_error)));
        assertFalse(login.isFinishing());
        assertFalse(profile.isAuthenticated());

        signIn(login, "author@example.com", "s3cret");
        await("sign-in", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // A successful sign-in stores the Basic authorization built from the same user and
        // password.
        assertEquals(NetworkUtils.encodeBasicAuthorization("author@example.com", "s3cret"), profile.getAuthorization());
        // The raw server response is kept under preview.authResponse, the same key the picker test
        // seeds.
        assertTrue(profile.getString("preview.authResponse").contains("demoviikko"));
    }

    @Test
    public void accountPickerMarksTheCurrentServerAndSwitchesAccounts() throws Exception {
        UserProfile profile = UserProfile.newInstance(RuntimeEnvironment.getApplication());
        // As the author server answers a sign-in.
        profile.setString("preview.authResponse", "{\"authenticated\":true,\"accounts\":["
                + "{\"name\":\"Esimerkkilehti\",\"server_name\":\"kymensanomat\",\"richie_app_id_retina\":\"kymensanomat\"},"
                + "{\"name\":\"demo Viikko\",\"server_name\":\"demoviikko\",\"richie_app_id_retina\":\"demoviikko\"}]}");

        AccountPickerActivity picker = Robolectric.buildActivity(AccountPickerActivity.class).setup().get();
        ListView list = picker.mListView;
        // Sorted by name whatever the case; the config's server (kymensanomat) is the checked one.
        assertEquals(2, list.getAdapter().getCount());
        // Case is ignored: d sorts before E, whereas plain character-code order would put E (69)
        // before d (100) and list Esimerkkilehti first.
        assertEquals("demo Viikko", list.getAdapter().getItem(0).toString());
        // Row 1 is Esimerkkilehti, whose server_name kymensanomat is the configured one.
        assertEquals(1, list.getCheckedItemPosition());

        // Picking row 0 switches to the demoviikko account.
        list.performItemClick(null, 0, 0);
        await("account switch", () -> shadowOf(picker).peekNextStartedActivity() != null);
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(picker.isFinishing());
        // The switch sets both static AuthorUtils ids from the picked account and stores its
        // display name in the profile.
        assertEquals("demoviikko", AuthorUtils.previewId);
        assertEquals("demo Viikko", profile.getString("preview.accountName"));
        assertEquals("demoviikko", AuthorUtils.richieAppId);
        // The app is back in OK state after the switch, with no error dialog raised.
        assertEquals(AppState.OK, MaggioStandalone.INSTANCE.getState());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
