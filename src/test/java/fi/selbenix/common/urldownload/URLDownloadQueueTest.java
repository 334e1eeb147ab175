/*
 * Tests URLDownloadQueue against a local stub server under Robolectric. The cases cover in-memory
 * downloads revalidated by ETag, resuming partial files with range requests, retrying a broken
 * response, failing on an unreachable host, redirects that keep authorization, persisted cookies,
 * error reporting and cancellation. Each test builds a URLDownload with download(), and run()
 * attaches a Result listener, queues the download and blocks on the listener's latch until
 * completion. Callbacks are dispatched with Runnable::run, so they arrive on the network thread
 * and no looper has to be pumped. tearDown undoes the global error reporter that one test
 * installs.
 */
package fi.selbenix.common.urldownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import fi.kymensanomat.stubserver.CommonHandlers;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.common.utils.ErrorReporting;
import fi.selbenix.common.utils.RichieErrorReporting;

@RunWith(RobolectricTestRunner.class)
public class URLDownloadQueueTest {
    /**
     * Gives each test its own directory for destination files, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private StubServer server;
    private Context context;
    private URLDownloadQueue queue;
    /**
     * Reference copy of the stub server's common/file.bin, read straight from its data directory
     * so that downloads can be compared byte for byte.
     */
    private byte[] fileBytes;

    /**
     * Records what the queue reports for one download. The latch reaches zero on the first
     * onCompletion, and run() waits for that. The fields are written on the network thread and
     * read after await returns, which the latch's countDown/await pairing makes visible to the
     * test thread.
     */
    private static final class Result extends URLDownload.Listener {
        final CountDownLatch done = new CountDownLatch(1);
        boolean started;
        boolean success;
        Exception error;

        @Override
        public void onStart(URLDownload download) {
            started = true;
        }

        @Override
        public void onCompletion(URLDownload download, boolean success, Exception e) {
            this.success = success;
            this.error = e;
            done.countDown();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StubServer.get();
        context = RuntimeEnvironment.getApplication();
        // A fresh queue per test, bound to the application context; the cookie test shows that a
        // second queue on the same context sees the cookies stored by this one.
        queue = new URLDownloadQueue("test", context);
        fileBytes = Files.readAllBytes(server.dataDir("common/file.bin").toPath());
    }

    @After
    public void tearDown() {
        // Puts back a null reporter, undoing the collecting reporter that the error-status test
        // installs, so later tests don't write into its list.
        RichieErrorReporting.INSTANCE.configure(null);
    }

    private URLDownload download(String path, File destination) throws Exception {
        // callbacks run on the OkHttp thread, so the test does not need the main looper
        return new URLDownload(new URL(server.url(path)), destination, Runnable::run);
    }

    /**
     * Sets the listener before queueing so that an early onStart or onCompletion can't be missed.
     * Fails the test if completion does not arrive within 30 seconds, instead of hanging.
     */
    private Result run(URLDownloadQueue q, URLDownload d) throws Exception {
        Result result = new Result();
        d.setListener(result);
        q.queueDownload(d);
        assertTrue("download did not complete", result.done.await(30, TimeUnit.SECONDS));
        return result;
    }

    /**
     * Decodes the body kept in memory as UTF-8; the echo endpoint answers with the request it
     * received, so tests search this text for header lines.
     */
    private String text(URLDownload d) {
        return new String(d.getDownloadedBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void downloadsToMemoryThenAnswers304ForTheKnownEtag() throws Exception {
        // A null destination keeps the body in memory, where getDownloadedBytes returns it.
        URLDownload first = download("/common/file.bin", null);
        Result r1 = run(queue, first);
        assertTrue(r1.started && r1.success);
        assertEquals(200, first.getHttpStatusCode());
        assertArrayEquals(fileBytes, first.getDownloadedBytes());
        assertEquals(fileBytes.length, first.getReceivedTotalLength());
        assertNotNull(first.getEtag());

        // Second request for the same URL, made conditional on the ETag of the first answer.
        URLDownload second = download("/common/file.bin", null);
        second.setRequestHeader("If-None-Match", first.getEtag());
        // A 304 with an empty body still counts as success: the transfer finished, even though
        // nothing new was sent.
        assertTrue(run(queue, second).success);
        assertEquals(304, second.getHttpStatusCode());
        assertEquals(0, second.getDownloadedBytes().length);
    }

    @Test
    public void resumesAPartialFileWithARangeRequest() throws Exception {
        File dest = new File(tmp.getRoot(), "part.bin");
        // Seeds the destination with the first 1000 bytes, so the download must ask for the rest
        // with a range and append it rather than start over.
        try (FileOutputStream out = new FileOutputStream(dest)) {
            out.write(fileBytes, 0, 1000);
        }
        URLDownload d = download("/common/file.bin", dest);
        assertTrue(run(queue, d).success);
        assertEquals(206, d.getHttpStatusCode());
        // Both totals count the 1000 bytes already on disk plus the appended remainder, so they
        // equal the full file length and not the length of the 206 body.
        assertEquals(fileBytes.length, d.getReceivedTotalLength());
        assertEquals(fileBytes.length, d.getExpectedTotalContentLength());
        assertArrayEquals(fileBytes, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void completeFileGets416ThenIsConfirmedByItsLastByte() throws Exception {
        File dest = new File(tmp.getRoot(), "full.bin");
        // The destination already holds the whole file, so a range from its length lies past the
        // end and the server answers 416.
        Files.write(dest.toPath(), fileBytes);
        URLDownload d = download("/common/file.bin", dest);
        assertTrue(run(queue, d).success);
        // the retry asked for the last byte only, and the file was left as it was
        assertEquals(206, d.getHttpStatusCode());
        // For a file of N bytes the retry's range begins at N - 1; one byte is enough to confirm
        // the file is complete.
        assertEquals(fileBytes.length - 1, d.getRangeBeginValue());
        assertArrayEquals(fileBytes, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void retriesABrokenResponseAndResumesWhereItStopped() throws Exception {
        // Resets shared stub handler state before the cut endpoint is used, so its behaviour
        // doesn't depend on earlier tests.
        CommonHandlers.reset();
        File dest = new File(tmp.getRoot(), "cut.bin");
        URLDownload d = download("/common/cut/file.bin", dest);
        assertTrue(run(queue, d).success);
        assertEquals(206, d.getHttpStatusCode());
        // The first answer broke off after a third of the file; with 3000 bytes, for example, the
        // resumed request starts at byte 1000 and the result is still the whole file.
        assertEquals(fileBytes.length / 3, d.getRangeBeginValue());
        assertArrayEquals(fileBytes, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void failsAfterTheAllowedRetriesWhenNothingAnswers() throws Exception {
        // Nothing listens on port 1 of the loopback address, so the connection fails at once.
        URLDownload d = new URLDownload(new URL("http://127.0.0.1:1/unreachable"), null, Runnable::run);
        // Zero retries means the first failure is final, and completion reports it with an
        // exception.
        d.setMaxRetryCount(0);
        Result r = run(queue, d);
        assertFalse(r.success);
        assertNotNull(r.error);
    }

    @Test
    public void followsRedirectsKeepingAuthorization() throws Exception {
        // The redirect endpoint sends the client to echo, so the echoed headers show what reached
        // the final URL.
        URLDownload d = download("/common/redirect?to=/common/echo", null);
        d.setBearerToken("token-1");
        assertTrue(run(queue, d).success);
        assertEquals(200, d.getHttpStatusCode());
        // The echoed text is the failure message, so a failed assertion shows what the server
        // actually received.
        assertTrue(text(d), text(d).contains("Authorization: Bearer token-1"));

        URLDownload basic = download("/common/echo", null);
        basic.setBasicAuthentication("user", "pw");
        run(queue, basic);
        assertTrue(text(basic).contains("Authorization: Basic dXNlcjpwdw=="));

        // header values are reduced to ASCII, which OkHttp requires
        URLDownload named = download("/common/echo", null);
        // A non-ASCII value, to check that accented letters reach the server as plain ASCII
        // letters.
        named.setRequestHeader("X-Reader", "Päivi Müller");
        run(queue, named);
        assertTrue(text(named), text(named).contains("X-reader: Paivi Muller"));

        // credentials without a password are not sent as "user:null"
        URLDownload partial = download("/common/echo", null);
        // With a null password no Authorization header is sent at all.
        partial.setBasicAuthentication("user", null);
        run(queue, partial);
        assertFalse(text(partial).contains("Authorization"));
    }

    @Test
    public void keepsCookiesSendsThemAndRestoresThemAfterRestart() throws Exception {
        // Empties the persisted cookie store so that cookies left by earlier tests can't satisfy
        // the assertions.
        context.getSharedPreferences("CookieInterceptorStorage", Context.MODE_PRIVATE).edit().clear().commit();
        // The login endpoint sets one cookie for each name in the query.
        assertTrue(run(queue, download("/common/login?names=first,second", null)).success);

        URLDownload echo = download("/common/echo", null);
        run(queue, echo);
        assertTrue(text(echo), text(echo).contains("first=v-first"));
        assertTrue(text(echo), text(echo).contains("second=v-second"));
        // in one Cookie header, as a server reads only one
        assertEquals(text(echo), 1, text(echo).split("Cookie: ", -1).length - 1);

        // a new queue reads the cookies stored by the first one; both cookies set by one URL survive
        URLDownloadQueue restarted = new URLDownloadQueue("restarted", context);
        URLDownload again = download("/common/echo", null);
        run(restarted, again);
        assertTrue(text(again), text(again).contains("first=v-first"));
        assertTrue(text(again), text(again).contains("second=v-second"));
    }

    @Test
    public void errorStatusCompletesAndIsReportedWithATruncatedUrl() throws Exception {
        List<String> reports = new ArrayList<>();
        // Installs a process-wide reporter that collects every message or throwable as a string.
        RichieErrorReporting.INSTANCE.configure(new ErrorReporting() {
            public void addBreadcrumb(String message) { }
            public void sendErrorReport(Throwable throwable) { reports.add(String.valueOf(throwable)); }
            public void sendErrorReport(Throwable throwable, String contextTitle, Object context) { reports.add(String.valueOf(throwable)); }
            public void sendErrorReport(String message) { reports.add(message); }
            public void sendErrorReport(String message, String contextTitle, Object context) { reports.add(message); }
        });
        URLDownload d = download("/common/missing/a/b/c.bin", null);
        // A 404 still completes successfully at the listener level; the error status is reported
        // separately.
        assertTrue(run(queue, d).success);
        assertEquals(404, d.getHttpStatusCode());
        // the report is sent on the network thread after the listener hears of completion
        for (int i = 0; i < 100 && reports.isEmpty(); i++) Thread.sleep(20);
        // The expected message ends the path at /common/missing/a and carries no port, so the
        // reported URL is shorter than the requested one.
        assertEquals(Arrays.asList("HTTP status code 404 for URL: http://127.0.0.1/common/missing/a"), reports);

        // reporting can be switched off for the process
        reports.clear();
        // The flag is process-wide, so it is restored in finally to keep reporting on for other
        // tests even if run() fails.
        UrlDownloadQueueSettings.INSTANCE.setErrorReportingDisabled(true);
        try {
            run(queue, download("/common/missing/a/b/c.bin", null));
        } finally {
            UrlDownloadQueueSettings.INSTANCE.setErrorReportingDisabled(false);
        }
        assertTrue(reports.isEmpty());
    }

    @Test
    public void canceledRunningDownloadGetsNoCompletion() throws Exception {
        URLDownload d = download("/common/file.bin", null);
        Result r = new Result();
        // Cancels the download from inside onStart. Completion is forwarded to r, so its latch
        // shows whether a completion arrived after the cancel.
        d.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(URLDownload download) {
                download.cancel();
            }

            @Override
            public void onCompletion(URLDownload download, boolean success, Exception e) {
                r.onCompletion(download, success, e);
            }
        });
        queue.queueDownload(d);
        // Three seconds passing without completion is the check; await returns false on timeout.
        assertFalse(r.done.await(3, TimeUnit.SECONDS));
        assertTrue(d.isCanceled());
    }
}
