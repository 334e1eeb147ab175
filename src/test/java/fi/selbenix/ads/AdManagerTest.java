/*
 * Drives a real AdManager, built as the app builds it, against the local stub server, and records
 * each persistent-listener callback as a string "kind identifier container" that the tests poll
 * with await. The tests cover downloading an ad package into a container directory, reusing it for
 * a second container by copying, deleting per container and per ad, failed downloads, and a
 * restart that rebuilds the ad list from disk.
 */
package fi.selbenix.ads;

import static fi.selbenix.ads.AdsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * Synchronized because the listener callbacks and the polling inside await may run on
     * different threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private Application app;
    private AdManager manager;

    @Before
    public void setUp() throws Exception {
        app = AdsTestSupport.app();
        AdsTestSupport.server();
        // The app id "packages" is also used for the restarted manager in the last test, so both
        // read the same stored data.
        manager = AdsTestSupport.createAdManager(app, "packages");
        manager.addPersistentListener(new AdManager.PersistentListener() {
            @Override
            public void onLoaded(String identifier, File containerDir) {
                // Only the container directory's name is recorded, so "loaded sport issueA" means
                // identifier sport in container issueA.
                events.add("loaded " + identifier + " " + containerDir.getName());
            }

            @Override
            public void onLoadFailed(String identifier, File containerDir) {
                events.add("failed " + identifier + " " + containerDir.getName());
            }

            @Override
            public void onLocalCopyStarted(String identifier, File containerDir) {
                events.add("copy " + identifier + " " + containerDir.getName());
            }
        });
    }

    /**
     * Builds a loopback URL to the stub server of the form ".../ads/packages/<name>.zip".
     */
    private URL zip(String name) throws Exception {
        return new URL("http://127.0.0.1:18765/ads/packages/" + name + ".zip");
    }

    @Test
    public void loadsListsCopiesAndDeletesPackagesPerContainer() throws Exception {
        assertNotNull(fi.selbenix.maggio.reader.AdsPrivateApi.getNativeRequestQueue(manager));
        File issueA = new File(app.getFilesDir(), "issueA");
        File issueB = new File(app.getFilesDir(), "issueB");
        // The expected size is taken from the served file itself so the size check passes; the
        // second test shows that a wrong size (5) fails while 0 loads.
        long size = AdsTestSupport.server().dataDir("ads/packages/ad-sport.zip").length();

        manager.loadAd("sport", zip("ad-sport"), size, issueA);
        // This is checked right after loadAd, before any looper idling, so the load must already
        // be marked as in progress when loadAd returns.
        assertTrue(manager.isLoadingAd("sport", issueA));
        await("download", () -> events.contains("loaded sport issueA"));
        assertTrue(manager.hasLoadedAd("sport", issueA));
        // The package is extracted into a subdirectory, named by the identifier, inside the
        // container.
        assertTrue(new File(issueA, "sport/index.html").isFile());
        assertEquals(Collections.singletonList("sport"), manager.getAdIdentifiers(issueA));

        // The same package for another container is copied, not downloaded again.
        manager.loadAd("sport", zip("ad-sport"), size, issueB);
        await("copy", () -> events.contains("loaded sport issueB"));
        // The copy event for issueB shows that the second load took the local-copy path.
        assertTrue(events.contains("copy sport issueB"));
        assertTrue(new File(issueB, "sport/index.html").isFile());

        manager.deleteContainer(issueA);
        // Checked at once with no waiting, so deleteContainer removes the directory before it
        // returns.
        assertFalse(issueA.exists());
        assertTrue(manager.getAdIdentifiers(issueA).isEmpty());
        assertFalse(manager.hasLoadedAd("sport", issueA));
        assertTrue(manager.hasLoadedAd("sport", issueB));

        manager.deleteAd("sport", issueB);
        // getAd is null at once, but the ad directory is only awaited, so its files are removed
        // later in the background.
        assertNull(manager.getAd("sport", issueB));
        await("ad dir deleted", () -> !new File(issueB, "sport").exists());
    }

    @Test
    public void failedDownloadsLeaveNoAdAndAllowAnotherLoad() throws Exception {
        File issue = new File(app.getFilesDir(), "issue");
        // missing package (404), then a wrong expected size
        manager.loadAd("missing", zip("no-such-ad"), 0, issue);
        // Both loads are started before waiting, so the two failures are in flight together and
        // each must report its own failed event.
        manager.loadAd("sized", zip("ad-news"), 5, issue);
        await("failures", () -> events.contains("failed missing issue") && events.contains("failed sized issue"));
        assertFalse(manager.isLoadingAd("missing", issue));
        assertFalse(manager.hasLoadedAd("sized", issue));
        assertTrue(manager.getAdIdentifiers(issue).isEmpty());

        // After a failure the same identifier can be loaded again; here size 0 is accepted.
        manager.loadAd("sized", zip("ad-news"), 0, issue);
        await("reload", () -> events.contains("loaded sized issue"));
        assertTrue(manager.hasLoadedAd("sized", issue));
    }

    @Test
    public void knownAdsSurviveARestartAndVanishedOnesAreForgotten() throws Exception {
        File issue = new File(app.getFilesDir(), "kept");
        manager.loadAd("a", zip("ad-sport"), 0, issue);
        manager.loadAd("b", zip("ad-tv"), 0, issue);
        await("downloads", () -> events.contains("loaded a kept") && events.contains("loaded b kept"));
        // Lets queued background and main-looper work from both loads finish before "b" is deleted
        // from disk behind the manager's back.
        AdsTestSupport.settle();
        assertTrue(fi.selbenix.common.Helpers.deleteDirectory(new File(issue, "b")));

        // A fresh manager with the same app id acts as a restart: it lists only "a", whose files
        // are still there, and forgets "b".
        AdManager restarted = AdsTestSupport.createAdManager(app, "packages");
        assertEquals(Collections.singletonList("a"), restarted.getAdIdentifiers(issue));
        assertTrue(restarted.hasLoadedAd("a", issue));
    }
}
