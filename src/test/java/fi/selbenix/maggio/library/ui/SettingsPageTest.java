/*
 * Exercises the settings tab of the running app against the stub server. settingsPage selects the
 * bottom bar's last group and returns the first swiper page, which must be a SettingsPageFragment.
 * Tests click its controls and follow the effect past the page: the push registration the server
 * records, the reader's maximum zoom, where downloads go after the app restarts, and the consent
 * page shown at start and again from its card. Reader checks reuse ReaderFromLibraryTest to tap
 * the free issue, and waiting goes through AppStartTest.await.
 */
package fi.selbenix.maggio.library.ui;

import static fi.selbenix.maggio.library.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.kymensanomat.android.R;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.common.Orientation;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.maggio.library.StartedActivities;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ui.view.MultiToggle;
import fi.selbenix.maggio.reader.ReaderFromLibraryTest;
import fi.selbenix.maggio.reader.IssueReadingActivity;
import fi.selbenix.maggio.reader.Maggio;

import org.json.JSONObject;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.UUID;

/**
 * The settings tab of the main screen as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {

    /**
     * Closes what StartedActivities set up after each test, so the next test starts from a new
     * screen.
     */
    @After
    public void endActivities() {
        StartedActivities.closeAll();
    }

    private static final UUID FREE = UUID.fromString("3f2b1c4e-0000-4000-8000-000000000001");

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.get();
    }

    /**
     * Waits for the menu to fill first, because the last group's index is taken from the menu
     * size.
     */
    private static View settingsPage(LibraryActivity activity) throws InterruptedException {
        BottomNavigationView bar = activity.findViewById(R.id.m_bottom_navigation_bar);
        await("tab bar", () -> bar.getMenu().size() > 0);
        // the stub config's last group holds the settings page
        bar.setSelectedItemId(bar.getMenu().size() - 1);
        // Applies the selection so the content fragment below is the chosen group's swiper.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment swiper = activity.getSupportFragmentManager().findFragmentById(R.id.m_library_content_view);
        ViewPager pager = swiper.requireView().findViewById(R.id.m_viewpager);
        Fragment page = ((LibraryPageAdapter) pager.getAdapter()).fragmentAt(0);
        assertTrue(page instanceof SettingsPageFragment);
        return page.requireView();
    }

    @Test
    public void settingsTabShowsItsCardsAndTheManifestVersionAndSwitchesPushTopics() throws Exception {
        await("app start", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        LibraryActivity activity = StartedActivities.setup(LibraryActivity.class, null).get();
        View view = settingsPage(activity);

        // purchases and zoom are on in the config, so their cards show; with no SD card there is no storage choice
        assertEquals(View.VISIBLE, view.findViewById(R.id.purchases_card_view).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.zoom_level_selection).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.data_storage_selection).getVisibility());
        TextView version = view.findViewById(R.id.app_version_text_view);
        // Only the prefix is fixed; the text after the version string is not checked.
        assertTrue(version.getText().toString().startsWith("Version 202108.10 "));

        // switching a push topic on registers the token again with it
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("push_instance_token", "tok-2").commit();
        view.findViewById(R.id.push_notification_settings_button).performClick();
        // Clicks item 1 of the topic dialog; the wait passes only once a post to /push/register
        // carries the topics local and sport together.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        StubServer server = StubServer.get();
        await("registration", () -> server.posts().stream()
                .anyMatch(post -> post.path.equals("/push/register") && post.body.contains("\"topics\":[\"local\",\"sport\"]")));
    }

    /** Taps the free issue on a new main screen; answers the reader intent once it is downloaded. */
    private static Intent openFreeIssue() throws Exception {
        return ReaderFromLibraryTest.readerIntentFromLibrary(StartedActivities.setup(LibraryActivity.class, null).get(), FREE);
    }

    /**
     * Opens the free issue, only creates the reader activity from the intent, then reads the first
     * page's maximum zoomed width in portrait from Maggio's presentation info for that intent.
     */
    private static float readerMaximumZoomedPageWidth() throws Exception {
        Intent intent = openFreeIssue();
        Robolectric.buildActivity(IssueReadingActivity.class, intent).create();
        return Maggio.getInstance().getPresentationInfo(intent.getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY))
                .getIssue().getIssue().getPages().get(0).maximumZoomedViewSizeForOrientation(Orientation.PORTRAIT).width;
    }

    @Test
    public void zoomChosenInTheSettingsSetsTheReadersMaximumZoom() throws Exception {
        await("app start", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        MultiToggle zoom = settingsPage(StartedActivities.setup(LibraryActivity.class, null).get()).findViewById(R.id.zoom_level_toggle);
        zoom.getChildAt(0).performClick();
        float oneX = readerMaximumZoomedPageWidth();
        zoom.getChildAt(2).performClick();
        assertTrue(readerMaximumZoomedPageWidth() > oneX);
    }

    @Test
    public void externalStorageChosenInTheSettingsTakesTheDownloadsAfterTheRestart() throws Exception {
        File external = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // Marks the external files directory as removable, non-emulated storage before the app
        // starts, so the settings page can offer a storage choice.
        ShadowEnvironment.setExternalStorageRemovable(external, true);
        ShadowEnvironment.setExternalStorageEmulated(external, false);
        await("app start", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        LibraryActivity activity = StartedActivities.setup(LibraryActivity.class, null).get();
        View view = settingsPage(activity);
        // The storage card becomes visible asynchronously, hence the wait.
        await("storage card", () -> view.findViewById(R.id.data_storage_selection).getVisibility() == View.VISIBLE);
        ((MultiToggle) view.findViewById(R.id.data_storage_toggle)).getChildAt(1).performClick();

        // the app starts again from its launcher
        assertEquals(LaunchActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The restart takes the app through start-up again, so the test waits for OK before
        // tapping the issue on a new screen.
        await("restart", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        openFreeIssue();
        // The ready marker under external/issues/<uuid> shows the download went to the chosen
        // storage.
        assertTrue(new File(external, "issues/" + FREE + "/" + MaggioIssue.READY_MARKER).isFile());
    }

    @Test
    public void consentIsAskedAtStartUntilGivenAndAgainFromTheConsentCard() throws Exception {
        await("app start", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        // the stored config gets a consent provider whose page the stub serves
        String page = StubServer.get().url("/ui/legal.html");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Edits the stored config JSON directly, then a profile is told the config changed so the
        // new provider is read before the screen starts.
        JSONObject config = new JSONObject(prefs.getString(UserProfile.KEY_APP_CONFIG, null));
        config.put("cmp_config", new JSONObject().put("testcmp", new JSONObject()
                .put("title", "Privacy choices").put("change_button_title", "Change").put("url", page)));
        prefs.edit().putString(UserProfile.KEY_APP_CONFIG, config.toString()).commit();
        UserProfile.newInstance(RuntimeEnvironment.getApplication()).onAppConfigUpdated();

        LibraryActivity activity = StartedActivities.setup(LibraryActivity.class, null).get();
        // The consent page is attached to the library's fragment container during start-up; the
        // wait lasts until it is there.
        await("consent page", () -> activity.getSupportFragmentManager().findFragmentById(R.id.m_library_fragment_container) != null);
        ModalPrivacyPolicyPresenter.ConsentFragment consent = (ModalPrivacyPolicyPresenter.ConsentFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.m_library_fragment_container);
        assertEquals(page, shadowOf((WebView) consent.requireView()).getLastLoadedUrl());
        // the page answers through its mraid bridge
        consent.getListener().onSetConsent("{\"consent\": {\"iabTcString\": \"TC-1\", \"keys\": [\"ads\"]}}");
        consent.getListener().onClose();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TC-1", prefs.getString("IABTCF_TCString", null));
        assertEquals(View.GONE, activity.findViewById(R.id.m_library_fragment_container).getVisibility());

        // Back on the settings page, the card takes its title from the provider's config.
        View view = settingsPage(activity);
        assertEquals("Privacy choices", ((TextView) view.findViewById(R.id.privacy_policy_consent_title)).getText().toString());
        view.findViewById(R.id.change_privacy_policy_consent_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.m_library_fragment_container)
                instanceof ModalPrivacyPolicyPresenter.ConsentFragment);
    }
}
