/*
 * Checks LibrarySync and IssueCatalog against the stub issues JSON. A first sync fills the catalog
 * and stores the alert, publisher, ETag and hash. A second sync sends the stored ETag and keeps
 * the catalog, and broken JSON or a server error fails the sync without touching the catalog or
 * the stores. A separate catalog test shows how broken entries are dropped and which variant is
 * chosen. Tests that replace the issues.json handler are undone in tearDown by reinstalling the
 * editions handlers.
 */
package fi.selbenix.editions.internal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonSyntaxException;

import fi.kymensanomat.stubserver.EditionsHandlers;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.MaggioIssue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LibrarySyncTest {
    private static final String ISSUES_PATH = "/editions/issues.json";
    private EditionsTestSupport t;

    @Before
    public void setUp() throws Exception {
        t = new EditionsTestSupport();
    }

    @After
    public void tearDown() {
        // The server's own handler (each account's product access) again.
        EditionsHandlers.install(t.server);
    }

    @Test
    public void syncFillsCatalogAndStoresAlertPublisherAndEtag() throws Exception {
        assertTrue(t.syncAndWait());

        // One sync sends exactly one SYNC_START.
        assertEquals(1, t.count(LibrarySync.ACTION_SYNC_START));
        assertEquals(LibrarySync.SYNC_TYPE_ISSUES, t.lastSyncEnd().getIntExtra(LibrarySync.EXTRA_SYNC_TYPE, 0));
        assertEquals(3, t.catalog.getIssues().size());
        final MaggioIssue free = t.catalog.issue(EditionsTestSupport.FREE_ISSUE);
        assertEquals("Test Paper 1/2026", free.getName());
        assertTrue(free.isAvailableFree());
        assertFalse(free.isOnDisk());
        assertEquals("android_webp_1080", free.getRemoteIssue().variant.name);
        final MaggioIssue paid = t.catalog.issue(EditionsTestSupport.ENCRYPTED_PAID_ISSUE);
        assertTrue(paid.getContainsIapProducts());
        // The paid issue's first subscription product is the id that IssueAccessTest buys to open
        // it.
        assertEquals("fi.kymensanomat.month", paid.getSubscriptionProductIdentifiers()[0]);
        assertEquals("welcome-1", t.alertStore.getAlertConfiguration().identifier);
        assertEquals("Esimerkkilehti (test)", t.publisherStore.getPublisherData().getPublisherDisplayName());
        assertNotNull(t.etagStore.getEtag());
        assertNotNull(t.hashStore.getHash());
    }

    @Test
    public void secondSyncIsConditionalAndA304KeepsTheCatalog() throws Exception {
        final List<String> ifNoneMatch = new CopyOnWriteArrayList<>();
        // Records the If-None-Match header of each request ("null" when absent, through
        // String.valueOf) and then serves the stock issues file.
        t.server.handle(ISSUES_PATH, ex -> {
            ifNoneMatch.add(String.valueOf(ex.getRequestHeaders().getFirst("If-None-Match")));
            StubServer.serveFile(ex, t.server.dataDir("editions/issues.json"));
        });
        assertTrue(t.syncAndWait());
        assertTrue(t.syncAndWait());

        // The first sync has no stored ETag, so it sends no header.
        assertEquals("null", ifNoneMatch.get(0));
        // The second sync sends exactly the ETag stored by the first.
        assertEquals(t.etagStore.getEtag(), ifNoneMatch.get(1));
        assertEquals(3, t.catalog.getIssues().size());

        // A new process reads the stored catalog before sending the stored ETag.
        final IssueCatalog restarted = new IssueCatalog(t.catalog.getIssuesDirectory(), new String[]{"android_webp_1080"});
        assertTrue(restarted.load());
        assertEquals(3, restarted.getIssues().size());
    }

    @Test
    public void badJsonAndServerErrorsFailTheSyncAndKeepTheCatalog() throws Exception {
        assertTrue(t.syncAndWait());
        final String hash = t.hashStore.getHash();
        final String etag = t.etagStore.getEtag();

        // A 200 answer whose body is cut-off JSON.
        t.server.handle(ISSUES_PATH, ex -> StubServer.send(ex, 200, "application/json",
                "{\"issues\": [{\"guid\": ".getBytes(StandardCharsets.UTF_8)));
        assertFalse(t.syncAndWait());
        // A server error with no JSON at all.
        t.server.handle(ISSUES_PATH, ex -> StubServer.send(ex, 500, "text/plain", "down".getBytes(StandardCharsets.UTF_8)));
        assertFalse(t.syncAndWait());

        assertEquals(3, t.catalog.getIssues().size());
        // After failed syncs the hash and ETag keep their values from the last good sync.
        assertEquals(hash, t.hashStore.getHash());
        assertEquals(etag, t.etagStore.getEtag());
        assertEquals(LibrarySync.SYNC_TYPE_ISSUES, t.lastSyncEnd().getIntExtra(LibrarySync.EXTRA_SYNC_TYPE, 0));
    }

    @Test
    public void catalogSkipsBrokenIssuesAndKeepsTheBestVariant() throws Exception {
        // A separate catalog under the cache directory, not registered globally, so it doesn't
        // affect the synced one.
        final IssueCatalog catalog = new IssueCatalog(new File(t.context.getCacheDir(), "c"), new String[]{"android_webp_1200", "android_webp_1080"});
        final String variant = "{\"archive_url\":\"http://127.0.0.1/a\",\"metadata_url\":\"http://127.0.0.1/m\"}";
        final String cover = ",\"master_cover\":{\"url\":\"http://127.0.0.1/c.png\"}";
        // Four entries. The first is complete, with three variants including the unlisted m2017,
        // and its 1200 variant points at /best. The second has only a guid, the third's variant
        // lacks archive_url, and the fourth's guid is not a UUID. Only the first is kept.
        catalog.update("[" +
                "{\"guid\":\"" + UUID.randomUUID() + "\"" + cover + ",\"variants\":{\"android_webp_1080\":" + variant
                        + ",\"android_webp_1200\":" + variant.replace("/a", "/best") + ",\"m2017\":" + variant + "}}," +
                "{\"guid\":\"" + UUID.randomUUID() + "\"}," +
                "{\"guid\":\"" + UUID.randomUUID() + "\"" + cover + ",\"variants\":{\"android_webp_1080\":{\"metadata_url\":\"http://127.0.0.1/m\"}}}," +
                "{\"guid\":\"not-a-uuid\"" + cover + "}]");

        assertEquals(1, catalog.getIssues().size());
        // android_webp_1200 comes first in the preference list, so its /best archive wins over the
        // 1080 variant.
        assertEquals("http://127.0.0.1/best", catalog.getIssues().get(0).getRemoteIssue().variant.archiveUrl);
        try {
            // An object where a list of issues is expected must throw one of the caught exceptions
            // and leave the catalog unchanged.
            catalog.update("{\"issues\": 5}");
            fail();
        } catch (IOException | JsonSyntaxException | IllegalStateException expected) {
            // the catalog stays as it was
        }
        assertEquals(1, catalog.getIssues().size());
        // An unknown id gives null rather than an exception.
        assertNull(catalog.issue(UUID.randomUUID()));
    }
}
