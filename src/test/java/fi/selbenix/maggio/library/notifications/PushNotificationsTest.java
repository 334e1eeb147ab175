/*
 * Checks the push path against the stub server: setUp waits for the app to finish starting,
 * installs a push configuration with two topics and a data handler, gives the request handler its
 * own download queue and stores a known instance token in default preferences. The first test
 * hands a message to NotificationsManager, then reads the acknowledgement the server received, the
 * notification shown and the intent it carries into the main screen. The second checks that the
 * registerer posts the token with its enabled topics and posts nothing more on a second call.
 * Posts are counted before each action because the stub server keeps them across tests.
 */
package fi.selbenix.maggio.library.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.maggio.library.StartedActivities;
import fi.selbenix.maggio.library.AppStartTest;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder;
import fi.selbenix.maggio.library.notifications.config.PushNotificationTopic;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.news.NewsArticleActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;

/** Push: a message is acknowledged and shown, its notification opens the app on the article; the token is registered. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * Closes activities started through StartedActivities so none carry over into the next test.
     */
    @After
    public void endActivities() {
        StartedActivities.closeAll();
    }

    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServer.get();
        app = RuntimeEnvironment.getApplication();
        // The app's own start ends first: its launch asks for a registration too, and then finds no
        // token yet, rather than racing this test's registerer.
        AppStartTest.await("app start", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        // Two topics: local is flagged true and sport false, and only local is expected in the
        // registration body.
        PushNotificationsConfiguration config = new PushNotificationsConfiguration("kymen",
            server.url("/push/register"), server.url("/push/ack"),
            new PushNotificationTopic[] {new PushNotificationTopic("local", "Local", true), new PushNotificationTopic("sport", "Sport", false)});
        PushNotificationConfigProviderHolder.INSTANCE.configure(new IPushNotificationConfigProvider() {
            @Override
            public PushNotificationDataHandler createPushNotificationDataHandler(Context context) {
                return new NotificationDataForwarder(context);
            }

            @Override
            public PushNotificationsConfiguration getPushNotificationConfig() {
                return config;
            }

            @Override
            public String[] getPushNotificationDataKeys() {
                return new String[] {"article_id", "title", "body"};
            }
        });
        NotificationRequestHandler.INSTANCE.configure(new URLDownloadQueue("push-test", app));
        // tok-1 later appears as firebase_registration_id in both the acknowledgement and the
        // registration; commit writes it synchronously before any test runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("push_instance_token", "tok-1").commit();
    }

    private List<JSONObject> posts(String path) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Walks a copy of the server's post list and parses the body of each post to the given
        // path as JSON.
        for (StubServer.Post post : new ArrayList<>(server.posts())) {
            if (post.path.equals(path)) {
                found.add(new JSONObject(post.body));
            }
        }
        return found;
    }

    /**
     * Polls the condition while draining the main looper every 20 ms, failing the test after 10
     * seconds.
     */
    private void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void messageIsAcknowledgedAndShownAsNotificationOpeningTheArticle() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("task_id", "task-7");
        data.put("article_id", "a-1001");
        data.put("title", "Kotka");
        data.put("body", "Harbour dredging starts");

        // The count before processing marks the index this message's acknowledgement will take in
        // the shared list.
        int acks = posts("/push/ack").size();
        new NotificationsManager(() -> app, app).processMessage(new RemoteMessage(data, null));
        await(() -> posts("/push/ack").size() > acks);
        JSONObject ack = posts("/push/ack").get(acks);
        assertEquals("kymen", ack.getString("app_id"));
        assertEquals("tok-1", ack.getString("firebase_registration_id"));
        // The acknowledgement pairs the configured app id and stored token with the message's
        // task_id.
        assertEquals("task-7", ack.getString("task_id"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification's pending intent carries both the article id and the task id as extras.
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals("a-1001", opens.getStringExtra("article_id"));
        assertEquals("task-7", opens.getStringExtra("task_id"));
        // A fresh manager recognises those extras as coming from a notification.
        assertTrue(new NotificationsManager(() -> app, app).checkNotificationFromBundle(opens.getExtras()));

        // tapping it opens the main screen, which opens the article from the feed
        AppStartTest.await("app start", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        // LibraryActivity is built with the notification's intent; the article screen is then
        // expected as the next activity it starts.
        LibraryActivity main = StartedActivities.setup(LibraryActivity.class, opens).get();
        AppStartTest.await("article", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(NewsArticleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tokenIsRegisteredWithEnabledTopicsOnce() throws Exception {
        // the stub server is shared by the tests of this run
        int before = posts("/push/register").size();
        PushNotificationRegisterer registerer = new PushNotificationRegisterer(app, app);
        registerer.updateRegistrationIfNeeded();
        // The first post past the starting count is this registerer's.
        await(() -> posts("/push/register").size() > before);
        JSONObject body = posts("/push/register").get(before);
        assertEquals("tok-1", body.getString("firebase_registration_id"));
        assertEquals(1, body.getJSONArray("topics").length());
        assertEquals("local", body.getJSONArray("topics").getString(0));

        // A second call with the same token and topics must not post; the short sleep and looper
        // idle give any stray post time to arrive before the count is checked.
        registerer.updateRegistrationIfNeeded();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before + 1, posts("/push/register").size());
    }
}
