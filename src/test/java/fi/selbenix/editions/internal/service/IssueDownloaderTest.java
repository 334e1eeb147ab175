/*
 * Drives the IssueDownloader singleton through download and extraction, decryption of a paid
 * issue, failed and refused archives, and cancellation, all against the stub server. setUp builds
 * EditionsTestSupport and syncs so the catalog knows the issues. Callbacks records what the
 * downloader reports, and progress() collects the progress broadcasts for one issue from the
 * support object's list. A test that replaces the weekly issue's archive handler has it removed
 * again in tearDown.
 */
package fi.selbenix.editions.internal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class IssueDownloaderTest {
    /**
     * The singleton is reconfigured by the EditionsTestSupport built in each setUp.
     */
    private final IssueDownloader downloader = IssueDownloader.INSTANCE;
    private EditionsTestSupport t;
    private final Callbacks callbacks = new Callbacks();
    private String archivePath;

    /** Records what the downloader reports, as LibraryActivity receives it. */
    private static class Callbacks implements IssueDownloader.DownloadCallbacks {
        Intent ready;
        boolean finished;
        /**
         * Boxed, so it stays null until onDownloadProcessFinished has been called.
         */
        Boolean cancelled;
        Throwable error;
        boolean noEntitlements;

        @Override
        public void onDownloadProcessFinished(UUID issueId, Boolean cancelled, Throwable error) {
            finished = true;
            this.cancelled = cancelled;
            this.error = error;
        }

        @Override
        public void onIssueDownloadFailedWithNoEntitlements(UUID issueId) {
            noEntitlements = true;
        }

        @Override
        public void onIssueReady(UUID issueId, Intent intent) {
            ready = intent;
        }
    }

    @Before
    public void setUp() throws Exception {
        t = new EditionsTestSupport();
        assertTrue(t.syncAndWait());
        // Where the stub server serves the weekly issue's archive; some tests install their own
        // handler for this path.
        archivePath = "/editions/issues/" + EditionsTestSupport.WEEKLY_ISSUE + "/content.tar";
    }

    @After
    public void tearDown() {
        // Removes any handler a test installed for the archive path, so it doesn't carry over into
        // the next test.
        t.server.unhandle(archivePath);
    }

    private List<Integer> progress(UUID issue) {
        final List<Integer> values = new ArrayList<>();
        for (final Intent intent : t.broadcasts) {
            if (IssueDownloader.ACTION_DOWNLOAD_PROGRESS.equals(intent.getAction())
                    && issue.toString().equals(intent.getStringExtra(IssueDownloader.EXTRA_ISSUE_ID))) {
                // -2 marks a missing extra, distinct from the -1 that cancellation sends.
                values.add(intent.getIntExtra(IssueDownloader.EXTRA_PROGRESS, -2));
            }
        }
        return values;
    }

    @Test
    public void downloadExtractsTheIssueAndHandsBackTheReaderIntent() throws Exception {
        final UUID id = EditionsTestSupport.FREE_ISSUE;
        downloader.download(id, callbacks);
        // The downloading flag is already set when download() returns.
        assertTrue(downloader.isIssueDownloading(id));
        EditionsTestSupport.waitFor(() -> callbacks.finished);

        assertNull(callbacks.error);
        assertFalse(callbacks.cancelled);
        assertEquals(IssueDownloader.READER_ACTIVITY, callbacks.ready.getComponent().getClassName());
        // The ready intent carries a presentation identifier, which the reader singleton resolves
        // to the issue's view model.
        final IssueViewModel presented = Maggio.getInstance().getPresentationInfo(
                callbacks.ready.getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY)).getIssue();
        assertEquals(2, presented.pageCount());
        assertEquals("testpaper", presented.getProductTag());
        final File base = presented.getIssueBasePath();
        assertTrue(new File(base, "pages/p1.png").isFile());
        assertTrue(new File(base, "thumbs/p2.png").isFile());
        final List<Integer> progress = progress(id);
        // Progress begins at 0 and ends at 100.
        assertEquals(Integer.valueOf(0), progress.get(0));
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        final MaggioIssue issue = t.catalog.issue(id);
        assertTrue(issue.isReadyToBePreparedForPresentation());
        assertNotNull(issue.getDownloadDate());
        assertFalse(downloader.isIssueDownloading(id));

        // A downloaded issue opens without going to the network.
        final int requests = t.server.requests().size();
        final Callbacks again = new Callbacks();
        downloader.download(id, again);
        EditionsTestSupport.waitFor(() -> again.finished);
        assertNotNull(again.ready);
        assertEquals(requests, t.server.requests().size());

        // Cleaning removes the issue's ad container through the AdManager; deleting removes the issue.
        final File ads = new File(issue.getDirectory(), "ads/package");
        assertTrue(ads.mkdirs());
        // A one-element array so the callback lambda can set it.
        final boolean[] cleaned = new boolean[1];
        downloader.cleanIssueDownloadDir(t.context, issue.getGuid(), t.adManager, () -> cleaned[0] = true);
        EditionsTestSupport.waitFor(() -> cleaned[0]);
        // Cleaning removes the whole ads directory, but the issue stays ready to present.
        assertFalse(ads.getParentFile().exists());
        assertTrue(issue.isReadyToBePreparedForPresentation());
        downloader.deleteIssue(id);
        // Deletion finishes asynchronously, so the test waits until the issue is off disk.
        EditionsTestSupport.waitFor(() -> !issue.isOnDisk());
        assertFalse(issue.isReadyToBePreparedForPresentation());
    }

    @Test
    public void encryptedIssueIsDecryptedBeforeExtraction() throws Exception {
        downloader.download(EditionsTestSupport.ENCRYPTED_PAID_ISSUE, callbacks);
        EditionsTestSupport.waitFor(() -> callbacks.finished);

        assertNull(callbacks.error);
        final IssueViewModel presented = Maggio.getInstance().getPresentationInfo(
                callbacks.ready.getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY)).getIssue();
        assertEquals("Test Paper 2/2026", presented.getTitle());
        final byte[] page = Files.readAllBytes(new File(presented.getIssueBasePath(), "pages/p1.png").toPath());
        // 0x89 followed by 'P' starts the PNG signature, showing that the page was decrypted
        // before it was extracted.
        assertEquals((byte) 0x89, page[0]);
        assertEquals('P', page[1]);
    }

    @Test
    public void failedFileAndRefusedFileEndTheDownload() throws Exception {
        final UUID id = EditionsTestSupport.WEEKLY_ISSUE;
        // A 404 for the archive ends the download with an error: not cancelled, no reader intent,
        // no entitlement failure, and one open-failed broadcast.
        t.server.handle(archivePath, ex -> StubServer.send(ex, 404, "text/plain", "gone".getBytes(StandardCharsets.UTF_8)));
        downloader.download(id, callbacks);
        EditionsTestSupport.waitFor(() -> callbacks.finished);

        assertNotNull(callbacks.error);
        assertFalse(callbacks.cancelled);
        assertNull(callbacks.ready);
        assertFalse(callbacks.noEntitlements);
        assertEquals(1, t.count(IssueDownloader.ACTION_ISSUE_OPEN_FAILED));
        assertFalse(t.catalog.issue(id).isReadyToBePreparedForPresentation());
        assertFalse(downloader.isIssueDownloading(id));

        // A 403 for the same archive is reported as missing entitlements instead.
        t.server.handle(archivePath, ex -> StubServer.send(ex, 403, "text/plain", "no".getBytes(StandardCharsets.UTF_8)));
        final Callbacks refused = new Callbacks();
        downloader.download(id, refused);
        EditionsTestSupport.waitFor(() -> refused.finished);
        assertTrue(refused.noEntitlements);
        assertNull(refused.ready);
    }

    @Test
    public void cancelledDownloadNeverOpens() throws Exception {
        final UUID id = EditionsTestSupport.WEEKLY_ISSUE;
        // The handler delays its answer by 1.5 seconds so that the cancel arrives while the
        // request is still in flight.
        t.server.handle(archivePath, ex -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
                // answer now
            }
            StubServer.serveFile(ex, t.server.dataDir("editions/issues/" + id + "/content.tar"));
        });
        downloader.download(id, callbacks);
        // Waits until the server has actually received the archive request.
        EditionsTestSupport.waitFor(() -> t.server.requests().stream().anyMatch(r -> r.endsWith(archivePath)));
        downloader.cancelDownload(id, true);

        // Cancelling reports finished and cancelled right away, before the delayed answer comes
        // in.
        assertTrue(callbacks.finished);
        assertTrue(callbacks.cancelled);
        assertFalse(downloader.isIssueDownloading(id));
        // Waits 2.5 seconds, past the 1.5-second delayed answer, so a late response would have had
        // time to open or store the issue.
        final long end = System.currentTimeMillis() + 2500;
        EditionsTestSupport.waitFor(() -> System.currentTimeMillis() > end);
        assertNull(callbacks.ready);
        assertFalse(t.catalog.issue(id).isOnDisk());
        final List<Integer> progress = progress(id);
        // The last progress value for a cancelled download is -1.
        assertEquals(Integer.valueOf(-1), progress.get(progress.size() - 1));
    }
}
