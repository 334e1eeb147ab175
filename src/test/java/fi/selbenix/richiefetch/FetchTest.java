/*
 * Tests Fetch against the stub server under Robolectric: each test starts a download of a
 * manifest, given either as a URL or as a parsed Manifest, and reads the outcome from a Delegate
 * that records every callback. Because Fetch and the downloads report on the main looper, await
 * pumps that looper until success or failure is reported. Network behaviour is checked through the
 * server's request log with fileRequests. Disk results are checked by reading files back from the
 * TemporaryFolder.
 */
package fi.selbenix.richiefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fi.kymensanomat.stubserver.CommonHandlers;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.ads.AppdataNetworking;
import fi.selbenix.richiefetch.download.Download;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestParser;

@RunWith(RobolectricTestRunner.class)
public class FetchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;
    private Fetch fetch;

    /**
     * Records the callbacks for one download. The progress fields keep only the latest report, and
     * every destination path reported is appended to files.
     */
    private static final class Delegate implements Download.DownloadDelegate {
        final List<String> files = new ArrayList<>();
        /**
         * -1 means no progress has been reported yet, so a test can tell "never reported" apart
         * from a report of 0.
         */
        long lastReceived = -1;
        long lastExpected = -1;
        /**
         * A boxed Boolean, so that null means "not finished yet". await loops on that null, and
         * the cancel test asserts it is still null afterwards.
         */
        Boolean success;
        Exception error;

        @Override
        public void onDownloadFail(Download download, Exception exception) {
            success = false;
            error = exception;
        }

        @Override
        public void onDownloadProgress(Download download, long totalBytesReceived, long expectedTotalBytes) {
            lastReceived = totalBytesReceived;
            lastExpected = expectedTotalBytes;
        }

        @Override
        public void onDownloadSuccess(Download download) {
            success = true;
        }

        @Override
        public void onFileDownloadedToRelativePath(Download download, String destinationPath) {
            files.add(destinationPath);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The request log may already hold entries from earlier tests, so counts are taken as
        // differences from a baseline or on paths that only one test uses.
        server = StubServer.get();
        Application app = RuntimeEnvironment.getApplication();
        // The base and temp folders live under the per-test TemporaryFolder, so each test starts
        // with empty folders.
        fetch = new Fetch(tmp.newFolder("base"), tmp.newFolder("temp"), new AppdataNetworking(app));
    }

    /** Runs the main looper (where Fetch and the downloads call back) until the delegate is told. */
    private static void await(Delegate delegate) throws InterruptedException {
        // Up to 3000 rounds, each 20 ms of looper time plus a 5 ms real sleep. That gives
        // background threads at least 15 s of wall time before the test fails.
        for (int i = 0; i < 3000 && delegate.success == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        if (delegate.success == null) fail("download did not finish");
    }

    private long fileRequests(String... paths) {
        long n = 0;
        // Counts the log entries equal to "GET " + one of the paths. Example: a log of [GET /a,
        // GET /a, GET /c] queried for ("/a", "/b") gives 2. The loop walks a copy of the request
        // list.
        for (String request : new ArrayList<>(server.requests())) {
            for (String path : paths) {
                if (request.equals("GET " + path)) n++;
            }
        }
        return n;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsTheFilesOfAManifestIntoAFolderOnceEach() throws Exception {
        File dest = new File(tmp.getRoot(), "issue");
        String manifestPath = new File(tmp.getRoot(), "issue.manifest").getAbsolutePath();
        // Baseline taken before the download, so the assertion below sees only this download's
        // requests.
        long before = fileRequests("/common/fetch/a.txt", "/common/fetch/copy/a.txt");
        Delegate delegate = new Delegate();
        fetch.startDownloadingManifest(server.url("/common/fetch/manifest.json"), manifestPath, dest.getAbsolutePath(), delegate);
        await(delegate);

        assertTrue(delegate.success);
        assertEquals("alpha file\n", read(new File(dest, "a.txt")));
        assertEquals("alpha file\n", read(new File(dest, "copy/a.txt")));
        assertEquals("bravo file\n", read(new File(dest, "sub/b.txt")));
        // Three paths are reported even though only two distinct files are fetched.
        assertEquals(3, delegate.files.size());
        // "alpha file\n" is 11 bytes and appears twice, plus 11 bytes for "bravo file\n": 11 + 11
        // + 11 = 33. The expected total counts the shared-hash file once per path.
        assertEquals(33, delegate.lastExpected);
        assertEquals(33, delegate.lastReceived);
        // a.txt and copy/a.txt have the same hash: one request serves both
        assertEquals(1, fileRequests("/common/fetch/a.txt", "/common/fetch/copy/a.txt") - before);

        // the same files for another folder come from the copies on disk, not from the server
        long all = fileRequests("/common/fetch/a.txt", "/common/fetch/copy/a.txt", "/common/fetch/sub/b.txt");
        // Same manifest, new destination folder. The request count taken just above must not
        // change.
        Delegate second = new Delegate();
        fetch.startDownloadingManifest(server.url("/common/fetch/manifest.json"),
                new File(tmp.getRoot(), "second.manifest").getAbsolutePath(), new File(tmp.getRoot(), "second").getAbsolutePath(), second);
        await(second);
        assertTrue(second.success);
        assertEquals("bravo file\n", read(new File(tmp.getRoot(), "second/sub/b.txt")));
        assertEquals(all, fileRequests("/common/fetch/a.txt", "/common/fetch/copy/a.txt", "/common/fetch/sub/b.txt"));
    }

    @Test
    public void emptyOrMissingManifestsFinish() throws Exception {
        Delegate empty = new Delegate();
        // This overload takes a Manifest object and only a destination folder. An empty file list
        // is still expected to report success rather than stay silent.
        fetch.startDownloadingManifest(new Manifest(new ArrayList<>()), new File(tmp.getRoot(), "e").getAbsolutePath(), empty);
        await(empty);
        assertTrue(empty.success);

        Delegate missing = new Delegate();
        fetch.startDownloadingManifest(server.url("/common/fetch/nothing.json"),
                new File(tmp.getRoot(), "m.manifest").getAbsolutePath(), new File(tmp.getRoot(), "m").getAbsolutePath(), missing);
        await(missing);
        assertFalse(missing.success);
    }

    @Test
    public void aMissingFileFailsWithoutRetryAndAWrongSizeFails() throws Exception {
        String root = server.url("/common/fetch/");
        // gone.txt does not exist on the server. Exactly one GET shows a not-found answer is not
        // retried, and no partial file may remain in the destination.
        Manifest notFound = ManifestParser.parseManifest(
                "{\"files\":[{\"file\":\"gone.txt\",\"sha256\":\"0001\",\"bytes\":4,\"encryption\":null}]}", root);
        Delegate delegate = new Delegate();
        fetch.startDownloadingManifest(notFound, new File(tmp.getRoot(), "g").getAbsolutePath(), delegate);
        await(delegate);
        assertFalse(delegate.success);
        assertEquals(1, fileRequests("/common/fetch/gone.txt"));
        assertFalse(new File(tmp.getRoot(), "g/gone.txt").exists());

        Manifest wrongSize = ManifestParser.parseManifest(
                "{\"files\":[{\"file\":\"sub/b.txt\",\"sha256\":\"0002\",\"bytes\":5,\"encryption\":null}]}", root);
        Delegate sized = new Delegate();
        fetch.startDownloadingManifest(wrongSize, new File(tmp.getRoot(), "w").getAbsolutePath(), sized);
        await(sized);
        assertFalse(sized.success);
        assertFalse(new File(tmp.getRoot(), "w/sub/b.txt").exists());
    }

    @Test
    public void retriesAFileTheServerIsTooBusyFor() throws Exception {
        // Called before the busy path is used, so its answers in this test do not depend on
        // earlier tests.
        CommonHandlers.reset();
        Manifest manifest = ManifestParser.parseManifest("{\"files\":[{\"file\":\"a.txt\",\"sha256\":\"0004\","
                + "\"bytes\":11,\"encryption\":null}]}", server.url("/common/busy/fetch/"));
        Delegate delegate = new Delegate();
        fetch.startDownloadingManifest(manifest, new File(tmp.getRoot(), "b").getAbsolutePath(), delegate);
        await(delegate);
        assertTrue(delegate.success);
        assertEquals("alpha file\n", read(new File(tmp.getRoot(), "b/a.txt")));
        // Two requests: one that the server refuses as busy, then one retry that succeeds.
        assertEquals(2, fileRequests("/common/busy/fetch/a.txt"));
    }

    @Test
    public void cancelStopsTheDownloadBeforeItReachesTheNetwork() throws Exception {
        // The path under /cancel/ is used by no other test, so the absolute count of 0 below is
        // meaningful.
        Manifest manifest = ManifestParser.parseManifest(
                "{\"files\":[{\"file\":\"a.txt\",\"sha256\":\"0003\",\"bytes\":11,\"encryption\":null}]}",
                server.url("/common/fetch/cancel/"));
        Delegate delegate = new Delegate();
        Download download = fetch.startDownloadingManifest(manifest, new File(tmp.getRoot(), "c").getAbsolutePath(), delegate);
        // cancel is called straight after start, before the looper has run any of the download's
        // queued work.
        download.cancel();
        // 50 rounds of 100 ms give 5 s of looper time for any delayed work to run. A cancelled
        // download must then have called neither onDownloadSuccess nor onDownloadFail.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertNull(delegate.success);
        assertEquals(0, fileRequests("/common/fetch/cancel/a.txt"));
    }
}
