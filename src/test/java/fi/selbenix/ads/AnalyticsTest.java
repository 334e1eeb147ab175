/*
 * Checks that the AdManager writes analytics events to a per-app SQLite database, uploads them to
 * the stub server in batches once a user token is known, and removes them from the database only
 * after an upload succeeds. Each test uses its own app id, which keeps its database file and its
 * uploads apart from those of other tests that share the one stub server.
 */
package fi.selbenix.ads;

import static fi.selbenix.ads.AdsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.maggio.library.util.AdsPrivateApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /**
     * The path the stub server receives event uploads on; uploads() keeps only posts to it.
     */
    private static final String UPLOAD = "/ads/appdata/analytics-upload/v2/events";
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = AdsTestSupport.app();
        server = AdsTestSupport.server();
    }

    /**
     * Fetches the user token before any event is logged and fails unless the stub's token comes
     * back; uploaded events are later checked to carry this token.
     */
    private AdManager startWithToken(String appId) throws Exception {
        AdManager manager = AdsTestSupport.createAdManager(app, appId);
        // A one-element array lets the anonymous listener set a value that the await lambda reads;
        // "failed" is also non-null, so await ends on failure too and assertEquals then reports
        // it.
        String[] token = new String[1];
        AdsPrivateApi.getUserToken(manager, new IAnalyticsUserTokenDownloader.TokenListener() {
            @Override
            public void onReceivedToken(String received) {
                token[0] = received;
            }

            @Override
            public void onFailedTokenDownload() {
                token[0] = "failed";
            }
        });
        await("user token", () -> token[0] != null);
        assertEquals("stub-user-token-7f3c2a", token[0]);
        return manager;
    }

    private long storedEvents(String appId) {
        // Opens "<appId>.richie-events.db" read-only and counts the rows of its EVENTS table;
        // try-with-resources closes it after each count.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(appId + ".richie-events.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            return DatabaseUtils.queryNumEntries(db, "EVENTS");
        }
    }

    private List<JSONArray> uploads(String appId) throws Exception {
        List<JSONArray> batches = new ArrayList<>();
        // Locks the server's post list while iterating, since the server may append posts from its
        // own thread.
        synchronized (server.posts()) {
            for (StubServer.Post post : server.posts()) {
                // Matches on the path and on the app id within the JSON body text, so uploads from
                // other tests are not counted.
                if (post.path.equals(UPLOAD) && post.body.contains("\"richieAppIdentifier\":\"" + appId + "\"")) {
                    batches.add(new JSONObject(post.body).getJSONArray("events"));
                }
            }
        }
        return batches;
    }

    @Test
    public void eventsAreStoredUploadedInBatchesAndDeleted() throws Exception {
        AdManager manager = startWithToken("analytics");
        // 501 events: the first batch must hold exactly 500, which leaves event n=500 for the
        // second batch alongside the display-opportunity event.
        for (int i = 0; i < 501; i++) {
            manager.addUsageAnalyticsEvent(new JSONArray().put("screen").put("open"), new JSONObject().put("n", i));
        }
        manager.onAppToForeground();
        manager.logAdDisplayOpportunityEvent("page");
        await("two batches", () -> {
            try {
                return uploads("analytics").size() >= 2;
            } catch (Exception e) {
                return false;
            }
        });
        List<JSONArray> batches = uploads("analytics");
        assertEquals(500, batches.get(0).length());
        JSONObject first = batches.get(0).getJSONObject(0);
        // Usage events are uploaded with "usage" put before the given name parts.
        assertEquals("[\"usage\",\"screen\",\"open\"]", first.getJSONArray("name").toString());
        assertEquals("stub-user-token-7f3c2a", first.getString("richieUserToken"));
        assertEquals(0, first.getJSONObject("parameters").getInt("n"));
        String rest = batches.get(1).toString();
        assertTrue(rest.contains("[\"adinventory\",\"display_opportunity\"]"));
        assertTrue(rest.contains("\"n\":500"));
        // Rows leave the database only after the uploads, and not synchronously, so the count is
        // awaited.
        await("events deleted", () -> storedEvents("analytics") == 0);
    }

    @Test
    public void aFailedUploadKeepsTheEventsForTheNextOne() throws Exception {
        AdManager manager = startWithToken("analyticsfail");
        // Every upload gets HTTP 500 with an empty body until unhandle in finally restores the
        // stub's default behaviour.
        server.handle(UPLOAD, ex -> StubServer.send(ex, 500, "text/plain", new byte[0]));
        try {
            manager.addErrorAnalyticsEvent(new JSONArray().put("load"), null);
            manager.onAppToForeground();
            await("failed upload", () -> {
                try {
                    return uploads("analyticsfail").size() == 1;
                } catch (Exception e) {
                    return false;
                }
            });
            // Gives the manager time to react to the failed upload before checking that the events
            // are still stored.
            AdsTestSupport.settle();
            assertTrue(storedEvents("analyticsfail") > 0);
        } finally {
            server.unhandle(UPLOAD);
        }
        // Going to the background starts another upload, which now succeeds, so the stored events
        // are deleted and the second recorded post holds the event named with "error" put first.
        manager.onAppToBackground();
        await("events deleted", () -> storedEvents("analyticsfail") == 0);
        assertTrue(uploads("analyticsfail").get(1).toString().contains("[\"error\",\"load\"]"));
    }
}
