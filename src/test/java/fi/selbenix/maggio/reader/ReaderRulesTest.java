/*
 * Checks, without an activity, the rules that the reader's jobs rest on. Issue XML is parsed from
 * issue1's metadata with one attribute changed at a time, and the resulting spreads and JSON round
 * trip are compared. ArchiveExtractor is run against a growing file and a finished state,
 * PipelineProcessor is checked for giving up, and the AES processors for padding and wrong keys.
 * RuleEngine is timed with gated Recording operations, and IssueViewModel is checked for slot-ad
 * index shifts. setUp calls the static Issue.configure before each test, ahead of every parse, and
 * the extract and runOrder helpers poll with deadlines instead of blocking forever.
 */
package fi.selbenix.maggio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.loading.ArchiveExtractor;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.pipeline.PipelineProcessor;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.IssueXMLParser;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.rendering.Operation;
import fi.selbenix.maggio.reader.rendering.RuleEngine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The rules the reader's jobs rest on: the issue XML's required attributes and versions, the
 * spread layout, the resumable extractor and the decryptors, the render order, and the index
 * shifts of inserted slot ads.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {
    /**
     * Every file and folder made through this rule is deleted after each test.
     */
    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    /**
     * Both folders resolve from the stubs.dir property with the same "stubs" default that
     * ReaderJobsTest uses.
     */
    private static final File ISSUE1 = new File(System.getProperty("stubs.dir", "stubs"), "data/reader/issue1");
    private static final File ISSUE2 = new File(System.getProperty("stubs.dir", "stubs"), "data/reader/issue2");

    @Before
    public void setUp() {
        // 512L << 20 is 536870912; the six values are passed to DisplayEnvironment as they stand.
        Issue.configure(new DisplayEnvironment(1080, 1920, 1920, 1080, 512L << 20, 320));
    }

    private static String xml() throws Exception {
        return new String(Files.readAllBytes(new File(ISSUE1, "metadata.xml").toPath()), StandardCharsets.UTF_8);
    }

    private static Issue parse(String xml) throws Exception {
        // The parser reports a rejected document by returning null, and the assertNull checks
        // below pass only because no exception escapes.
        return new IssueXMLParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void parserRejectsMissingRequiredAttributesAndOldVersions() throws Exception {
        String xml = xml();
        assertNotNull(parse(xml));
        // Each replaced text must appear verbatim in metadata.xml, since replace leaves the
        // document unchanged when it does not, and the parse would then succeed.
        assertNull(parse(xml.replace("guid=\"3f2b1c4e-0000-4000-8000-000000000001\"", "")));
        assertNull(parse(xml.replace("use_spreads=\"true\"", "")));
        assertNull(parse(xml.replace("metadata_version=\"1\"", "metadata_version=\"0\"")));
        assertNull(parse(xml.replace("package_version=\"1\"", "package_version=\"x\"")));
        // The zoom factor of 3.0 in the file is accepted, while 10.5 is rejected.
        assertNull(parse(xml.replace("maximum_zoom_factor=\"3.0\"", "maximum_zoom_factor=\"10.5\"")));
        assertNull(parse(xml.replace("<issue ", "<magazine ").replace("</issue>", "</magazine>")));
        // A file element outside a vertical/horizontal page element is an error.
        assertNull(parse(xml.replaceFirst("<verticalpage width=\"1080\" height=\"1660\">", "<x/><verticalpage width=\"1080\" height=\"1660\">")
                .replaceFirst("<guid>page-1</guid>", "<guid>page-1</guid><ppreview>file:///pages/p1.webp</ppreview>")));
        // An unparseable date is accepted as no date.
        Issue noDate = parse(xml.replace("2021-08-10 06:00:00 +0300", "yesterday"));
        assertNotNull(noDate);
        // The parse still succeeds here; only the date becomes null.
        assertNull(noDate.getPublishDate());
    }

    @Test
    public void pagesAreIndexedAndPairedIntoSpreadsAndSurviveTheJsonCache() throws Exception {
        Issue issue = parse(xml());
        assertEquals(5, issue.getPages().size());
        List<Spread> spreads = issue.getSpreads();
        assertEquals(3, spreads.size());
        // spread_layout "right" puts the cover alone on the right, the rest pair up.
        assertNull(spreads.get(0).getLeftPage());
        assertEquals("page-1", spreads.get(0).getRightPage().getGuid());
        assertEquals("page-2", spreads.get(1).getLeftPage().getGuid());
        assertEquals("page-3", spreads.get(1).getRightPage().getGuid());
        assertEquals(4, spreads.get(2).getRightPage().getIndexInIssue());
        assertEquals(3, issue.getArticlesForToc().size());
        assertEquals(2, issue.getArticlesForToc().get(1).getIndexOfFirstPageForDisplay());

        // The JSON goes through its string form so nothing is shared with the parsed issue, and
        // awakeFromJSONRepresentation must run before the cached issue is read.
        Issue cached = new Issue(new JSONObject(issue.jsonRepresentation().toString()));
        cached.awakeFromJSONRepresentation();
        assertEquals(5, cached.getPages().size());
        assertEquals(3, cached.getSpreads().size());
        assertEquals("page-3", cached.getArticlesForToc().get(1).getPages().get(1).getGuid());
        assertEquals("/overlays/o1",
                cached.getPages().get(0).getPageOrientation(Orientation.PORTRAIT).getHtmlOverlays().get(0).getFilePath());

        // A page or orientation written as JSON null counts as absent, as validation reads it.
        JSONObject json = new JSONObject(issue.jsonRepresentation().toString());
        JSONObject cover = json.getJSONArray("spreads").getJSONObject(0);
        // JSONObject.NULL is the explicit null value, unlike a key that is simply missing.
        cover.put("leftPage", JSONObject.NULL);
        cover.getJSONObject("rightPage").put("landscapePageOrientation", JSONObject.NULL);
        Issue withNulls = new Issue(json);
        withNulls.awakeFromJSONRepresentation();
        assertNull(withNulls.getSpreads().get(0).getLeftPage());
        assertFalse(withNulls.getPages().get(0).hasPageOrientationForOrientation(Orientation.LANDSCAPE));

        // Without the spread layout every page is a spread of its own, forced to the orientation it has.
        Issue single = parse(new String(Files.readAllBytes(new File(ISSUE2, "metadata.xml").toPath()), StandardCharsets.UTF_8));
        assertEquals(2, single.getSpreads().size());
        assertFalse(single.usesSpreadLayout());
    }

    /**
     * The archive is copied into the temporary folder so the growing-file test can read it without
     * touching the stub data.
     */
    private File tar() throws Exception {
        File tar = mTemp.newFile("archive.tar");
        Files.copy(new File(ISSUE1, "archive.tar").toPath(), tar.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return tar;
    }

    /** Extracts and returns the listener's outcome and the files it heard about. */
    private static List<String> extract(File source, File dir, DataProcessor processor, long size, Runnable whileRunning) throws Exception {
        List<String> events = new ArrayList<>();
        ArchiveExtractor extractor = new ArchiveExtractor();
        // The full archive size is given even when the file on disk is shorter, as in the
        // growing-file test, where only 3000 bytes exist at the start.
        extractor.setSourceFileSize(size);
        extractor.setListener(new ArchiveExtractor.Listener() {
            public void onExtractedFile(ArchiveExtractor e, String path) { events.add(path); }
            public void onExtractionFailed(ArchiveExtractor e, Exception exception) { events.add("FAILED"); }
            public void onExtractionSucceeded(ArchiveExtractor e) { events.add("OK"); }
        });
        extractor.startExtracting(source, dir, processor);
        if (whileRunning != null) {
            Thread.sleep(200);
            whileRunning.run();
            // This call comes only after the rest of the bytes have been appended and the stream
            // closed.
            extractor.noteBytesAreReadableFromSourceFile();
        }
        long end = System.currentTimeMillis() + 20000;
        while (!events.contains("OK") && !events.contains("FAILED") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return events;
    }

    @Test
    public void extractorFollowsAGrowingFileAndResumesFromItsState() throws Exception {
        File full = tar();
        byte[] bytes = Files.readAllBytes(full.toPath());
        File growing = mTemp.newFile("growing.tar");
        // Only the first 3000 bytes are written at first; the rest are appended by the callback
        // during extraction.
        Files.write(growing.toPath(), Arrays.copyOf(bytes, 3000));
        File dir = mTemp.newFolder("out");
        List<String> events = extract(growing, dir, null, bytes.length, () -> {
            try (FileOutputStream out = new FileOutputStream(growing, true)) {
                out.write(bytes, 3000, bytes.length - 3000);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("OK", events.get(events.size() - 1));
        assertTrue(events.contains("overlays/o1/index.html"));
        // The state file written into the output folder is what the second run replays from.
        assertTrue(new File(dir, "_ExtractionState.json").isFile());

        // A finished extraction replays its files and succeeds without reading the source again.
        assertTrue(growing.delete());
        List<String> again = extract(growing, dir, null, bytes.length, null);
        assertEquals(events, again);
    }

    @Test
    public void pipelineGivesUpOnASourceFileThatNeverAppears() throws Exception {
        // The listener counts down on any result, so this test checks only that the pipeline ends
        // instead of waiting forever.
        CountDownLatch failed = new CountDownLatch(1);
        new PipelineProcessor.PipelineBuilder()
                .withSourceFile(new File(mTemp.getRoot(), "never.tar"))
                .withOutputDirectory(mTemp.newFolder("never"))
                .withSourceFileExpectedLength(1000)
                .withSourceFileMaxDataWaitMillis(200)
                .withPipeListener((pipe, result) -> failed.countDown())
                .execute();
        // The 10 s bound sits well above the 200 ms data wait.
        assertTrue("the pipeline kept waiting", failed.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void decryptorsUndoAesAndRejectBadPadding() throws Exception {
        String key = ReaderJobsTest.KEY;
        String iv = ReaderJobsTest.IV;
        File dir = mTemp.newFolder("enc");
        File encrypted = new File(ISSUE2, "archive.tar.enc");
        List<String> events = extract(encrypted, dir, CryptorDataProcessor.newAESPKCS5PaddingDecryptor(iv, key), encrypted.length(), null);
        assertEquals("OK", events.get(events.size() - 1));
        assertTrue(new File(dir, "pages/p1.webp").isFile());

        // The 21-byte text pads with PKCS5 to the next multiple of the 16-byte AES block, giving
        // 32 bytes of ciphertext.
        byte[] plain = "twenty-one bytes long".getBytes(StandardCharsets.UTF_8);
        byte[] cipher = CryptorDataProcessor.newAESPKCS5PaddingEncryptor(iv, key).processOnlyChunk(plain);
        assertEquals(32, cipher.length);
        assertTrue(Arrays.equals(plain, CryptorDataProcessor.newAESPKCS5PaddingDecryptor(iv, key).processOnlyChunk(cipher)));
        // NoPadding needs whole blocks; a wrong key breaks the PKCS5 padding.
        assertNull(CryptorDataProcessor.newAESNoPaddingDecryptor(iv, key).processOnlyChunk(Arrays.copyOf(cipher, 20)));
        // Swapping the first two hex digits of the key for "ff" changes the key, and the decrypted
        // padding is then rejected.
        assertNull(CryptorDataProcessor.newAESPKCS5PaddingDecryptor(iv, "ff" + key.substring(2)).processOnlyChunk(cipher));
        // The same wrong key makes a whole extraction end with FAILED instead of OK.
        List<String> failed = extract(encrypted, mTemp.newFolder("bad"),
                CryptorDataProcessor.newAESPKCS5PaddingDecryptor(iv, "ff" + key.substring(2)), encrypted.length(), null);
        assertEquals("FAILED", failed.get(failed.size() - 1));
    }

    /** An operation on one page of the issue that records when it runs. */
    private static final class Recording extends Operation {
        private final Page mPage;
        private final int mIntraPagePriority;
        private final List<String> mLog;
        private final CountDownLatch mGate;

        Recording(Page page, int intraPagePriority, List<String> log, CountDownLatch gate) {
            super(true);
            mPage = page;
            mIntraPagePriority = intraPagePriority;
            mLog = log;
            mGate = gate;
            // A no-op listener is set in the constructor, before the operation is handed to the
            // engine.
            setListener(new Listener() {
                public void operationDidFailWithError(Operation o, Exception e) { }
                public void operationDidFinish(Operation o, Object r) { }
            });
        }

        public OperationResults doOperation() {
            try {
                // Waits at most 5 s, so a gate that is never opened cannot hang the test; an
                // interrupt just lets the entry be logged.
                if (mGate != null) mGate.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // Operations run off the test thread, and the test reads the same list under this
            // lock.
            synchronized (mLog) {
                // For example, page index 2 with priority 1 logs "2t", and with priority 0 it logs
                // "2".
                mLog.add(mPage.getIndexInIssue() + (mIntraPagePriority > 0 ? "t" : ""));
            }
            return new OperationResults(new Object());
        }

        public Issue getIssue() { return mPage.getIssue(); }
        public String getIssueID() { return "issue"; }
        public int getIntraPagePriority() { return mIntraPagePriority; }
        public Orientation getOrientation() { return Orientation.PORTRAIT; }
        public Page getPage() { return mPage; }
        public int getPageIndex() { return mPage.getIndexInIssue(); }
    }

    /**
     * Sets the engine's view mode, portrait orientation, issue and visible pages, then adds the
     * operations and returns the order in which they ran. It stops waiting once every operation
     * has logged or 5 s have passed.
     */
    private static List<String> runOrder(RuleEngine.ViewMode mode, int[] visible, int[][] pagesAndPriorities) throws Exception {
        Issue issue = parse(xml());
        RuleEngine engine = new RuleEngine();
        engine.setViewMode(mode);
        engine.setCurrentOrientation(Orientation.PORTRAIT);
        engine.setCurrentlyReadingIssue("issue");
        engine.setVisiblePages(visible);
        List<String> log = new ArrayList<>();
        CountDownLatch gate = new CountDownLatch(1);
        // This first operation, on page 0 with priority 5, waits on the gate and logs to a
        // separate list. It holds the engine while the others are added and does not appear in the
        // result.
        engine.addOperation(new Recording(issue.getPages().get(0), 5, new ArrayList<>(), gate));
        for (int[] p : pagesAndPriorities) {
            engine.addOperation(new Recording(issue.getPages().get(p[0]), p[1], log, null));
        }
        // The 200 ms pause comes before the gate opens, after all operations have been added.
        Thread.sleep(200);
        gate.countDown();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            synchronized (log) {
                if (log.size() == pagesAndPriorities.length) break;
            }
            Thread.sleep(20);
        }
        return log;
    }

    @Test
    public void renderQueueServesTheVisiblePagesFirst() throws Exception {
        // Each pair is {page index, intra-page priority}, so {2, 1} is the tile "2t". With page 2
        // visible the distances are 0 for page 2, 1 for pages 1 and 3, and 2 for pages 0 and 4,
        // giving 2, 2t, 1, 3, 0, 4. In the grid, 3 and 1 come first as listed, then the rest in
        // page order.
        int[][] ops = {{0, 0}, {1, 0}, {4, 0}, {2, 1}, {2, 0}, {3, 0}};
        // Nearest to the visible page 2 first; a tile (t) after the whole page.
        assertEquals(Arrays.asList("2", "2t", "1", "3", "0", "4"),
                runOrder(RuleEngine.ViewMode.UNKNOWN, new int[]{2}, ops));
        // In the grid the visible pages run in their on-screen order.
        assertEquals(Arrays.asList("3", "1", "0", "2", "2t", "4"),
                runOrder(RuleEngine.ViewMode.TOC_GRID, new int[]{3, 1}, ops));
    }

    @Test
    public void slotAdsShiftTheLaterSpreadsAndPages() throws Exception {
        Issue issue = parse(xml());
        IssueViewModel viewModel = new IssueViewModel(issue);
        // The ads in this test are only given a manager, not loaded, and the flights are
        // invalidated at the end.
        AdManager adManager = new AdManager(false);
        Ad ad = new Ad("ad", new URL("http://127.0.0.1:18765/reader/ad"), mTemp.newFolder("ads"), adManager);
        // Two ads are inserted, at spread indexes 1 and 2 counted before any insertion.
        viewModel.addSlotInfos(Arrays.asList(new SlotAdInfo(1, new SlotAdFlight(ad, "slot", null)),
                new SlotAdInfo(2, new SlotAdFlight(ad, "slot", null))));
        // Three spreads plus two ad spreads make 5, and five pages plus one page for each ad make
        // 7.
        assertEquals(5, viewModel.spreadCount());
        assertEquals(7, viewModel.pageCount());
        // Spread indexes as given are from before any insertion: ads before old spreads 1 and 2.
        assertTrue(viewModel.getSpread(1).isSlotAdSpread());
        assertTrue(viewModel.getSpread(3).isSlotAdSpread());
        // Old spread 1 has one ad before it and so moves to 2, old spread 2 moves to 4, and page-5
        // moves from page index 4 to 6.
        assertEquals("page-2", viewModel.getSpread(2).getFirstPage().getGuid());
        assertEquals(2, viewModel.getSpread(2).getFirstPage().getIndexInIssue());
        assertEquals(4, viewModel.getSpread(4).getIndexInIssue());
        assertEquals(6, viewModel.getPage(6).getIndexInIssue());
        assertEquals("page-5", viewModel.getPage(6).getGuid());
        // Invalidating the flights last follows their use in the assertions above.
        viewModel.invalidateSlotAdFlights();
    }
}
