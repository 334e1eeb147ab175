/*
 * Starts the app as the manifest makes it and follows its launch against the stub server. The
 * tests cover the config sync that ends in the library screen, analytics uploads and the
 * conditional resync with an ETag. They also cover the login deep link and the debug-token link.
 * await drives the Robolectric main looper while background threads work, and other test classes
 * here use it too. analyticsUploadsSince reads only the uploads posted after a known count. Each
 * test closes the activities it started afterwards.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.kymensanomat.android.R;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.common.AlphaBuildSettings;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app's start as MaggioApplication (from the manifest) makes it, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void endActivities() {
        StartedActivities.closeAll();
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Makes sure the stub server is up before the first test of the class.
        StubServer.get();
    }

    /** Runs the main looper (background work goes on meanwhile) until the condition holds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // A 60-second cap: if the condition never holds, the loop fails with the name of what it
        // waited for instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Idling runs the main-thread work posted so far. The sleep gives background threads
            // time to post more before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle after the condition holds runs callbacks posted alongside the change that
        // made it true, so the caller sees them done.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The analytics uploads (their JSON) that the stub server took after its first {@code since} posts. */
    public static String analyticsUploadsSince(StubServer server, int since) {
        // since is a count of posts seen earlier, for example posts().size() taken before the
        // action, and must not exceed the current count. subList skips those posts. Bodies of
        // event uploads are then joined in order into one string for contains checks.
        List<StubServer.Post> posts = server.posts();
        StringBuilder uploads = new StringBuilder();
        for (StubServer.Post post : posts.subList(since, posts.size())) {
            if (post.path.equals("/ads/appdata/analytics-upload/v2/events")) {
                uploads.append(post.body);
            }
        }
        return uploads.toString();
    }

    private static Intent launcherIntent(Application app) {
        // This is the launcher intent for the app's own package, as the home screen would send it.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    @Test
    public void startSyncsConfigAndOpensLibrary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<LaunchActivity> controller = StartedActivities.setup(LaunchActivity.class, launcherIntent(app));
        ProgressBar progress = controller.get().findViewById(R.id.launch_activity_progress_bar);
        assertNotNull(progress);

        // The test waits on a started activity rather than on the state, so the launch screen has
        // finished its hand-off when the asserts run.
        await("library start", () -> shadowOf(controller.get()).peekNextStartedActivity() != null);

        assertEquals(AppState.OK, MaggioStandalone.INSTANCE.getState());
        // The progress bar ends at the value of the last launch step.
        assertEquals(LaunchCompletedSteps.APP_READY_TO_LAUNCH.getValue(), progress.getProgress());
        // getNextStartedActivity takes off the queue the intent that peek only looked at.
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
        UserProfile profile = UserProfile.newInstance(app);
        assertNotNull(profile.getAppConfigETag());
        // A new profile reads the stored values back, showing that the ETag and the five tab
        // groups were persisted.
        assertEquals(5, profile.getAppConfig().tabGroups.length);
    }

    @Test
    public void appEventsAreUploadedWithTheUserToken() throws Exception {
        StubServer server = StubServer.get();
        // Counting the posts so far restricts the search to this test's uploads.
        int posts = server.posts().size();
        await("launch", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        ActivityController<LibraryActivity> controller = StartedActivities.setup(LibraryActivity.class, null);
        BottomNavigationView bar = controller.get().findViewById(R.id.m_bottom_navigation_bar);
        // The bottom bar's menu is empty until the config reaches the screen.
        await("tab bar", () -> bar.getMenu().size() > 0);

        // A tab change: the e-paper group (the third), then its second tab.
        bar.setSelectedItemId(2);
        // Runs the group change before the page within it is changed.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) controller.get().findViewById(R.id.m_viewpager)).setCurrentItem(1);
        // To the background: the ad library uploads what is stored.
        controller.pause().stop().destroy();

        // Waits for the upload holding the navigation event. The checks after it expect the same
        // uploads to carry the launch event, the weekly tab and the stub server's user token.
        await("upload", () -> analyticsUploadsSince(server, posts).contains("Did navigate to app tab"));
        String uploads = analyticsUploadsSince(server, posts);
        assertTrue(uploads.contains("[\"usage\",\"App launched\"]"));
        assertTrue(uploads.contains("\"Tab\":\"weekly\""));
        assertTrue(uploads.contains("\"richieUserToken\":\"stub-user-token-7f3c2a\""));
    }

    @Test
    public void nextSyncSendsStoredETagAndKeepsConfigOn304() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        await("launch", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        // This is the ETag stored by the Application's first sync.
        String etag = UserProfile.newInstance(app).getAppConfigETag();
        assertNotNull(etag);
        StubServer server = StubServer.get();
        String[] sent = new String[1];
        int[] status = new int[1];
        // A temporary handler records the If-None-Match header and the status serveFile chose. The
        // assertions below expect 304 when the header matches the file.
        server.handle("/core/app_config.json", ex -> {
            sent[0] = ex.getRequestHeaders().getFirst("If-None-Match");
            StubServer.serveFile(ex, server.dataDir("core/app_config.json"));
            status[0] = ex.getResponseCode();
        });
        try {
            MaggioStandalone.INSTANCE.startResettingApp();
            // status must be nonzero as well, because the state is already OK before the resync.
            // Waiting on the state alone could pass before the request arrives.
            await("second sync", () -> status[0] != 0 && MaggioStandalone.INSTANCE.getState() == AppState.OK);
        } finally {
            // Removing the handler in finally means a timeout still leaves the normal config
            // handler for later tests.
            server.unhandle("/core/app_config.json");
        }
        assertEquals(etag, sent[0]);
        assertEquals(304, status[0]);
        // After a 304 the stored ETag stays the same.
        assertEquals(etag, UserProfile.newInstance(app).getAppConfigETag());
    }

    @Test
    public void externalLoginCallbackStoresTokenAndOpensLibrary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        await("launch", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        // A login deep link carries the token as a query parameter.
        Intent login = new Intent(Intent.ACTION_VIEW, Uri.parse("fi.kymensanomat.android://login?token=abc123"));
        ActivityController<LaunchActivity> controller = StartedActivities.setup(LaunchActivity.class, login);

        await("library start", () -> shadowOf(controller.get()).peekNextStartedActivity() != null);

        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), next.getComponent().getClassName());
        // Masks out other flags and requires both NEW_TASK and CLEAR_TASK, so the library starts a
        // new task in place of the launch screen's.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                next.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The link's token is stored as token authorization, so it comes back with the
        // MaggioBearer prefix.
        assertEquals("MaggioBearer abc123", UserProfile.newInstance(app).getAuthorization());
    }

    @Test
    public void debugTokenLinkIsStoredButForeignTokenLeavesDebugModeOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A P-256 key generated here signs a token that asks for debug mode for this app and is
        // valid for an hour. The app has never seen this key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair foreignKey = generator.generateKeyPair();
        String token = Jwts.builder()
                .claim("debug_mode", true)
                .claim("application_id", app.getPackageName())
                .setExpiration(new Date(System.currentTimeMillis() + 3600_000L))
                .signWith(SignatureAlgorithm.ES256, foreignKey.getPrivate())
                .compact();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fi.kymensanomat.android://set?token=" + token));

        ActivityController<LaunchActivity> controller = StartedActivities.setup(LaunchActivity.class, link);
        // One idle lets the launch screen handle the link.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The token is stored verbatim under DebugMode.jwt, even though its signature is later
        // refused.
        assertEquals(token, preferences.getString("DebugMode.jwt", null));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertNotNull(alert);
        assertTrue(alert.isShowing());
        // An alert is shown and the launch stops there, with no next activity.
        assertTrue(shadowOf(controller.get()).peekNextStartedActivity() == null);

        // Applying the stored token explicitly leaves the build out of alpha mode, because the
        // token is signed by a foreign key.
        DebugMode.INSTANCE.setDebugModeIfNeeded(app, preferences);
        assertFalse(AlphaBuildSettings.INSTANCE.isAlphaBuild());
    }
}
