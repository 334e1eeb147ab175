/*
 * Exercises slot ads end to end. An AdManager switched to slot ads downloads an ad selector script
 * from the stub server along with its ETag, downloads the ads, picks an ad per slot through
 * nextFlightForSlot and saves display counts to a state file under "RichieAds-<appId>" in the
 * app's files directory. Further tests restart while the selector endpoint fails, so the stored
 * selector and state are used, and serve a selector script that does not parse, which is kept on
 * disk but yields no ads.
 */
package fi.selbenix.ads;

import static fi.selbenix.ads.AdsTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fi.kymensanomat.stubserver.StubServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlotAdsTest {
    private final List<String> slotEvents = new ArrayList<>();
    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = AdsTestSupport.app();
        server = AdsTestSupport.server();
    }

    /**
     * Registers a listener that records only onAllAdsDownloaded, then turns on slot ads, which
     * starts the downloads the tests await.
     */
    private AdManager startSlotAds(String appId) throws Exception {
        AdManager manager = AdsTestSupport.createAdManager(app, appId);
        manager.addSlotListener(new AdManager.SlotListener() {
            @Override
            public void onAdAvailable(SlotAdFlight slotAdFlight, String userInfo) {
            }

            @Override
            public void onAllAdsDownloaded() {
                slotEvents.add("all downloaded");
            }
        });
        manager.setUsesSlotAds();
        return manager;
    }

    private static String read(File file) throws Exception {
        // A missing file reads as "", so await conditions can poll before the file has been
        // written.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * Goes through the path of a real display: the view is configured with the flight, registered
     * with the manager, then told it appeared, after which the display shows up in the state file.
     */
    private static void display(AdManager manager, SlotAdFlight flight) {
        AdView view = new AdView(org.robolectric.RuntimeEnvironment.getApplication());
        view.configure(flight, null);
        manager.registerAdViewWithSlotAd(view, flight);
        view.didAppear();
    }

    @Test
    public void selectorPicksDownloadedAdsAndDisplaysAreSaved() throws Exception {
        List<String> etags = new ArrayList<>();
        server.handle("/ads/appdata/slots/v2/android/slots/", ex -> {
            // String.valueOf turns a missing If-None-Match header into "null", so the first
            // request is recorded as "null".
            etags.add(String.valueOf(ex.getRequestHeaders().getFirst("If-None-Match")));
            StubServer.serveFile(ex, server.dataDir("ads/adselector.js"));
        });
        AdManager manager;
        File base = new File(app.getFilesDir(), "RichieAds-slots");
        try {
            manager = startSlotAds("slots");
            await("slot ads", () -> slotEvents.contains("all downloaded"));
            // The ETag is stored in "adselectoretag 2.txt" and must hold more than two characters.
            String etag = read(new File(base, "adselectoretag 2.txt"));
            assertTrue(etag.length() > 2);
            assertTrue(new File(base, "ads/ad-sport/index.html").isFile());

            // Back in the foreground the selector is asked for again with its ETag; MRAID comes too.
            manager.onAppToForeground();
            await("selector refresh", () -> etags.size() == 2);
            // The first selector request sends no ETag; the refresh sends the stored one
            // unchanged.
            assertEquals("[null, " + etag + "]", etags.toString());
            await("mraid", () -> new File(base, "202108010.mraid.js").isFile());
        } finally {
            server.unhandle("/ads/appdata/slots/v2/android/slots/");
        }

        SlotAdFlight first = manager.nextFlightForSlot("swiper");
        assertEquals("ad-sport", first.getAd().getIdentifier());
        display(manager, first);
        File state = new File(base, "adselectorstatev2.json");
        await("state saved", () -> {
            try {
                // The state file maps ad identifiers to display counts, so one display of ad-sport
                // gives "ad-sport":1.
                return read(state).contains("\"ad-sport\":1");
            } catch (Exception e) {
                return false;
            }
        });

        // The least displayed ad comes next; a flight dropped unused is not a display.
        SlotAdFlight second = manager.nextFlightForSlot("swiper");
        assertEquals("ad-news", second.getAd().getIdentifier());
        // Invalidating a flight that was never displayed adds no display, so ad-news is still the
        // least displayed and comes back on the next call.
        fi.selbenix.maggio.reader.model.view.AdsPrivateApi.invalidateSlotAdFlight(second);
        assertEquals("ad-news", manager.nextFlightForSlot("swiper").getAd().getIdentifier());
        // Another slot gets a different ad, and a slot the selector does not know gives null.
        assertEquals("ad-tv", manager.nextFlightForSlot("frontpage").getAd().getIdentifier());
        assertNull(manager.nextFlightForSlot("nowhere"));
    }

    @Test
    public void offlineStartUsesTheStoredSelectorAndState() throws Exception {
        // The first manager downloads everything and records one display of ad-sport under app id
        // "offline".
        AdManager online = startSlotAds("offline");
        await("slot ads", () -> slotEvents.contains("all downloaded"));
        display(online, online.nextFlightForSlot("swiper"));
        AdsTestSupport.settle();

        // From here the selector endpoint for this app answers 503, so the second manager cannot
        // refresh it.
        server.handle("/ads/appdata/slots/v2/android/offline/", ex -> StubServer.send(ex, 503, "text/plain", new byte[0]));
        try {
            AdManager offline = startSlotAds("offline");
            SlotAdFlight[] flight = new SlotAdFlight[1];
            // Polls until the stored selector yields a flight; ad-news is expected because the
            // stored state already counts one display of ad-sport.
            await("stored selector", () -> (flight[0] = offline.nextFlightForSlot("swiper")) != null);
            assertEquals("ad-news", flight[0].getAd().getIdentifier());
        } finally {
            server.unhandle("/ads/appdata/slots/v2/android/offline/");
        }
    }

    @Test
    public void aBadSelectorScriptGivesNoAdsButIsKeptOnDisk() throws Exception {
        // The script is served with status 200 but is not valid JavaScript.
        String bad = "function getAd(slot { return null; }";
        server.handle("/ads/appdata/slots/v2/android/badselector/",
                ex -> StubServer.send(ex, 200, "application/javascript", bad.getBytes(StandardCharsets.UTF_8)));
        try {
            AdManager manager = startSlotAds("badselector");
            File stored = new File(app.getFilesDir(), "RichieAds-badselector/adselectorv2.js");
            await("selector stored", () -> {
                try {
                    return read(stored).equals(bad);
                } catch (Exception e) {
                    return false;
                }
            });
            // The stored script cannot run, so no slot gets a flight and no ads are downloaded
            // into the "ads" directory.
            assertNull(manager.nextFlightForSlot("swiper"));
            assertTrue(manager.getAdIdentifiers(new File(stored.getParentFile(), "ads")).isEmpty());
        } finally {
            server.unhandle("/ads/appdata/slots/v2/android/badselector/");
        }
    }
}
