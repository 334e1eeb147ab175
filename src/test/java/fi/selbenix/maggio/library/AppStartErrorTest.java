/*
 * Checks the launch screen when the config download fails. For the whole class, a handler on the
 * stub server answers 503 for the config path. The test starts the launch screen, syncs again if
 * the Application's own sync had already failed, and waits for the recoverable error state. It
 * then checks that the error text carries the failure's code and that no next activity was
 * started.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import fi.kymensanomat.android.R;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.maggio.library.ui.LaunchActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

/**
 * The config server answers 503 from before the Application starts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartErrorTest {

    @After
    public void endActivities() {
        StartedActivities.closeAll();
    }

    private static final String CONFIG_PATH = "/core/app_config.json";

    @BeforeClass
    public static void failConfig() throws Exception {
        // Every request for the config path gets a 503 with a plain-text body, whatever headers it
        // sends.
        StubServer.get().handle(CONFIG_PATH, ex -> StubServer.send(ex, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8)));
    }

    @AfterClass
    public static void restoreConfig() throws Exception {
        // Removing the handler lets later test classes get the server's normal config response.
        StubServer.get().unhandle(CONFIG_PATH);
    }

    @Test
    public void configServerDownShowsErrorWithCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<LaunchActivity> controller = StartedActivities.setup(LaunchActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The sync the Application started may have failed before the splash listened; then sync
        // again (only then: a second sync beside a running one could fail after this test, when the
        // next test's app has started).
        if (MaggioStandalone.INSTANCE.getState() == AppState.RECOVERABLE_ERROR) {
            MaggioStandalone.INSTANCE.startResettingApp();
        }

        // Polls with the main looper running, for up to a minute, so the splash can react to the
        // failed sync.
        AppStartTest.await("launch failure", () -> MaggioStandalone.INSTANCE.getState() == AppState.RECOVERABLE_ERROR);

        TextView error = controller.get().findViewById(R.id.launch_activity_connection_error);
        // The message is the format string filled with the failure's code, so the expected text
        // follows any change to LaunchError codes.
        assertEquals(app.getString(R.string.ui_error_loading_app_data, LaunchError.APP_CONFIG_DOWNLOAD_FAILED.getCode()),
                error.getText().toString());
        // A failed config sync must not move on to another screen.
        assertEquals(null, shadowOf(controller.get()).peekNextStartedActivity());
    }
}
