/*
 * Runs the reader end to end under Robolectric, from download through presentation to the
 * on-screen activity. setUp builds an AdManager and points a fresh Maggio singleton at it.
 * download drives a LibraryIssue against the stub server and checks the exact order of its
 * delegate events. present prepares that issue and registers an IssueViewModel with Maggio,
 * returning the presentation id that open passes to IssueReadingActivity, so the three must run in
 * that order. All waiting goes through await, which idles the main looper while polling, so
 * callbacks posted to the main thread run before each condition is checked.
 */
package fi.selbenix.maggio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.ads.AppdataNetworking;
import fi.selbenix.common.StorageOption;
import fi.selbenix.maggio.R;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.view.SpreadPager;
import fi.selbenix.maggio.reader.view.SpreadView;
import fi.selbenix.maggio.reader.view.TilingImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The reader's jobs as the app runs them: an issue is downloaded from the stub server through
 * LibraryIssue (extracted, decrypted when encrypted), presented through Maggio and shown by
 * IssueReadingActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {
    /**
     * Both GUIDs name issue folders under the app's files dir and are passed to
     * createLibraryIssue; GUID1 is also the suffix of the last-page preference key in the bookmark
     * test.
     */
    static final String GUID1 = "3f2b1c4e-0000-4000-8000-000000000001";
    static final String GUID2 = "3f2b1c4e-0000-4000-8000-000000000002";
    /**
     * KEY and IV are handed as strings to CryptorDataProcessor, here in download and also in
     * ReaderRulesTest's decryptor test, so the encrypted stub archive must have been made with
     * this pair.
     */
    static final String KEY = "000102030405060708090a0b0c0d0e0f";
    static final String IV = "0f0e0d0c0b0a09080706050403020100";

    /**
     * Set anew in each setUp from Robolectric's application, so no test sees another test's files
     * or preferences through it.
     */
    private Application mApp;
    /**
     * Kept because the bookmark test builds an Ad with the same manager that Maggio was configured
     * with.
     */
    private AdManager mAdManager;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The shadow application starts without these permissions; the networking code for ads and
        // downloads runs after this grant.
        shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        StubServer.get();
        // AdManager.create is called by reflection with setAccessible lifting the access check;
        // the parameter types listed here must match its signature, or getDeclaredMethod throws
        // NoSuchMethodException.
        Method create = AdManager.class.getDeclaredMethod("create", Application.class, String.class, StorageOption.class,
                IAppdataNetworking.class, boolean.class);
        create.setAccessible(true);
        mAdManager = (AdManager) create.invoke(null, mApp, "reader-test", StorageOption.INTERNAL, new AppdataNetworking(mApp), false);
        // The instance is invalidated before configuring, so each test gets a Maggio bound to this
        // test's ad manager and display rather than an earlier one.
        Maggio.invalidateInstance();
        Maggio.configureInstance(mAdManager,
                ((WindowManager) mApp.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay(), mApp);
    }

    /**
     * Polls the condition for up to 20000 ms, idling the main looper and sleeping 20 ms each
     * round, and fails naming what it waited for. The last idle also runs the tasks posted by the
     * step that made the condition true, so the assertions that follow see them.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Downloads the issue from the stub server the way IssueDownloader drives LibraryIssue. */
    private LibraryIssue download(String dir, String guid, String archive, boolean encrypted) throws Exception {
        // The stub data root comes from the stubs.dir system property, or the relative folder
        // "stubs" when it is unset; the local copies are read only for their lengths.
        File data = new File(System.getProperty("stubs.dir", "stubs"), "data/reader/" + dir);
        // Each issue is extracted under files/issues/<guid>, so the two GUIDs never share a
        // folder.
        LibraryIssue issue = Maggio.getInstance().createLibraryIssue(guid, new File(mApp.getFilesDir(), "issues/" + guid));
        final List<String> events = new ArrayList<>();
        issue.setLoadDelegate(new LibraryIssue.LoadDelegate() {
            public DataProcessor dataProcessorForLibraryIssue(LibraryIssue li, boolean isCatalog) {
                // The same AES decryptor is returned whatever isCatalog is; in the plain issue1
                // download encrypted is passed as false.
                return CryptorDataProcessor.newAESPKCS5PaddingDecryptor(IV, KEY);
            }
            public void libraryIssueReadyForPresentationPreparation(LibraryIssue li) { events.add("ready"); }
            public void libraryIssueLoadSucceeded(LibraryIssue li) { events.add("succeeded"); }
            public void libraryIssueLoadCancelled(LibraryIssue li) { events.add("cancelled"); }
            public void libraryIssueLoadFailed(LibraryIssue li, Exception e) { events.add("failed " + e); }
            public void libraryIssueStartedDownload(LibraryIssue li) { events.add("started"); }
            public void libraryIssueResumedDownload(LibraryIssue li) { events.add("resumed"); }
            // Progress and size callbacks are left out of the list so the event order asserted
            // below stays exact.
            public void libraryIssueReceivedResponse(LibraryIssue li, boolean resumed, long length) { }
            public void libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue li, long size) { }
            public void libraryIssueDownloadProgressed(LibraryIssue li, long done, long required) { }
            public void libraryIssueDownloadCompleted(LibraryIssue li) { events.add("downloaded"); }
            public void libraryIssueFinishedProcessing(LibraryIssue li) { }
        });
        String base = StubServer.get().url("/reader/" + dir + "/");
        // Each expected length is taken from the local copy of the same file the stub server
        // serves, so it matches the bytes that will arrive.
        issue.startLoading(new URL(base + archive), new File(data, archive).length(), 1, encrypted,
                new URL(base + "metadata.xml"), new File(data, "metadata.xml").length(), 1, false);
        // Failure entries carry the exception text after "failed", so they are found by searching
        // the joined string rather than by contains on the list.
        await("download of " + guid, () -> events.contains("succeeded") || events.toString().contains("failed"));
        // Any resume, cancellation or failure makes this exact comparison fail, as do extra
        // started or downloaded events.
        assertEquals("[started, downloaded, ready, succeeded]", events.toString());
        return issue;
    }

    private String present(LibraryIssue issue, List<SlotAdInfo> slotAds) throws Exception {
        // A one-element array lets the anonymous listener set a flag that the await lambda can
        // read, since captured locals must be effectively final.
        final boolean[] prepared = new boolean[1];
        issue.startPreparingForPresentation(new LibraryIssue.PreparationListener() {
            public void onLibraryIssuePrepared(LibraryIssue li) { prepared[0] = true; }
            // fail throws an AssertionError on whichever thread delivers the callback.
            public void onLibraryIssuePreparationFailed(LibraryIssue li, Exception e) { fail(e.toString()); }
        });
        await("preparation", () -> prepared[0]);
        IssueViewModel viewModel = new IssueViewModel(issue.getIssue());
        viewModel.addSlotInfos(slotAds);
        // The returned id is the only handle to this presentation; open puts it in the intent
        // extra that IssueReadingActivity reads.
        return Maggio.getInstance().insertNewPresentationInfo(new Maggio.IssuePresentationInfo(viewModel));
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist when the
     * controller is returned.
     */
    private ActivityController<IssueReadingActivity> open(String presentationId) {
        Intent intent = new Intent(mApp, IssueReadingActivity.class)
                .putExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY, presentationId)
                .putExtra("enable_crosswords", true);
        return Robolectric.buildActivity(IssueReadingActivity.class, intent).setup();
    }

    /**
     * Only spreads currently attached as children of the pager and already bound to a spread are
     * found, and null is returned otherwise; callers therefore re-query it inside await.
     */
    static SpreadView spreadView(SpreadPager pager, int spreadIndex) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof SpreadView && ((SpreadView) child).getSpread() != null
                    && ((SpreadView) child).getSpread().getIndexInIssue() == spreadIndex) {
                return (SpreadView) child;
            }
        }
        return null;
    }

    /**
     * Walks the tree depth-first, parent before children, and includes the starting view itself
     * when it matches.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * True only when there is at least one page view and every one of them has a drawable; a null
     * view counts as not drawn.
     */
    static boolean pagesDrawn(SpreadView view) {
        if (view == null || view.getPageViews().isEmpty()) {
            return false;
        }
        for (TilingImageView page : view.getPageViews()) {
            if (page.getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the private mTiles list by reflection; a null list counts as zero tiles.
     */
    private static int tileCount(TilingImageView view) throws Exception {
        Field tiles = TilingImageView.class.getDeclaredField("mTiles");
        tiles.setAccessible(true);
        List<?> list = (List<?>) tiles.get(view);
        return list == null ? 0 : list.size();
    }

    @Test
    public void openDownloadedIssueSwipeZoomRotateAndUseToc() throws Exception {
        String id = present(download("issue1", GUID1, "archive.tar", false), Collections.emptyList());
        ActivityController<IssueReadingActivity> controller = open(id);
        IssueReadingActivity activity = controller.get();
        SpreadPager pager = activity.findViewById(R.id.maggioReaderSpreadsPager);

        // First page shown; 5 pages in 3 spreads (cover alone on the right, 2+3, 4+5).
        assertEquals(3, pager.getAdapter().getCount());
        // Five pages give three spreads when the cover stands alone: 1 + 2 + 2.
        assertEquals(5, Maggio.getInstance().getPresentationInfo(id).getIssue().pageCount());
        assertEquals(0, pager.getCurrentItem());
        await("first page drawn", () -> pagesDrawn(spreadView(pager, 0)));
        assertEquals(0, activity.getPagesFragment().getCurrentPage().getIndexInIssue());

        // The cover's HTML overlay is loaded from the extracted issue.
        List<WebView> overlays = find(spreadView(pager, 0), WebView.class);
        assertEquals(1, overlays.size());
        assertTrue(shadowOf(overlays.get(0)).getLastLoadedUrl().endsWith("content/overlays/o1/index.html"));

        // Portrait is the one-page layout: the cover is centred.
        TilingImageView cover = spreadView(pager, 0).getPageViews().get(0);
        int portraitLeft = cover.getLeft();
        // The one-pixel delta absorbs the rounding of the integer halving, e.g. (1080 - 1079) / 2
        // = 0.
        assertEquals((spreadView(pager, 0).getWidth() - cover.getWidth()) / 2, portraitLeft, 1);

        // Swipe to the next spread: pages 2 and 3.
        pager.setCurrentItem(1, true);
        await("second spread drawn", () -> pagesDrawn(spreadView(pager, 1)));
        assertEquals(1, activity.getPagesFragment().getCurrentPage().getIndexInIssue());
        assertEquals(2, spreadView(pager, 1).getPageViews().size());

        // Zoom in: the visible part is drawn again as high-resolution tiles.
        SpreadView spread = spreadView(pager, 1);
        // Zooms to 3.0 about the centre of the spread, which falls near the seam of the two pages.
        spread.getZoomView().zoomTo(3.0f, spread.getWidth() / 2f, spread.getHeight() / 2f);
        TilingImageView left = spread.getPageViews().get(0);
        // Either page may be the one that gets tiles, depending on which part stays in view after
        // the zoom.
        await("tiles", () -> {
            try {
                return tileCount(left) > 0 || tileCount(spread.getPageViews().get(1)) > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(left.isTilesEnabled());

        // Table of contents: a4 is hidden, page numbers are 1-based, a tap goes to the page.
        ListView toc = activity.findViewById(R.id.maggioReaderTocList);
        assertEquals(3, toc.getAdapter().getCount());
        View row = toc.getAdapter().getView(1, null, toc);
        assertEquals("ECONOMY", ((TextView) row.findViewById(R.id.maggioTocEntryKickerLabel)).getText().toString());
        assertEquals("2", ((TextView) row.findViewById(R.id.maggioTocEntryPageNumberLabel)).getText().toString());
        // Row 2's article starts at page index 3, which with the cover alone lies on spread 2
        // (indexes 3 and 4), so the pager moves to item 2.
        toc.performItemClick(row, 2, 2);
        // The click's effects are posted to the main looper and run only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(3, activity.getPagesFragment().getCurrentPage().getIndexInIssue());

        // Crosswords overlay on the puzzle page.
        await("crossword overlay", () -> {
            for (View v : find(spreadView(pager, 2), View.class)) {
                // String.valueOf turns a null content description into the text "null", so views
                // without one are skipped without a NullPointerException.
                if ("crossword".contentEquals(String.valueOf(v.getContentDescription()))) return true;
            }
            return false;
        });

        // Rotate to landscape: the spread layout puts the cover at the middle of the spread.
        pager.setCurrentItem(0, false);
        android.content.res.Configuration landscape = new android.content.res.Configuration(activity.getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // The qualifiers make resources resolve as landscape, and configurationChange then
        // delivers the new orientation to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(landscape);
        // In landscape the cover's left edge sits exactly at half the spread's width, on the
        // right-hand side of the middle.
        await("landscape layout", () -> spreadView(pager, 0) != null && !spreadView(pager, 0).getPageViews().isEmpty()
                && spreadView(pager, 0).getPageViews().get(0).getLeft() == spreadView(pager, 0).getWidth() / 2);
        assertNotEquals(portraitLeft, spreadView(pager, 0).getPageViews().get(0).getLeft());
    }

    @Test
    public void bookmarkedPageReopensAndSlotAdSitsBetweenSpreads() throws Exception {
        LibraryIssue issue = download("issue1", GUID1, "archive.tar", false);
        // LibraryActivity.onBookmarkSelected stores the bookmarked page (0-based) before opening.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putInt(Maggio.KEY_LAST_PAGE_INDEX + GUID1, 3).commit();
        Ad ad = new Ad("slot-ad", new URL(StubServer.get().url("/reader/ad/index.html")), new File(mApp.getFilesDir(), "ads"), mAdManager);
        // Spread index 1 puts the ad before the second spread of the issue as parsed.
        SlotAdInfo slotAd = new SlotAdInfo(1, new SlotAdFlight(ad, "reader-slot", null));
        String id = present(issue, Collections.singletonList(slotAd));
        IssueReadingActivity activity = open(id).get();
        SpreadPager pager = activity.findViewById(R.id.maggioReaderSpreadsPager);

        // The slot ad spread comes before spread 1, so pages 2-3 and 4-5 move one spread on.
        assertEquals(4, pager.getAdapter().getCount());
        IssueViewModel viewModel = Maggio.getInstance().getPresentationInfo(id).getIssue();
        assertTrue(viewModel.getSpread(1).isSlotAdSpread());
        assertEquals("page-2", viewModel.getSpread(2).getFirstPage().getGuid());

        // Page index 3 is page-3 after the inserted ad page, on spread 2.
        assertEquals(2, pager.getCurrentItem());
        await("bookmarked spread drawn", () -> pagesDrawn(spreadView(pager, 2)));
        // The activity is finished here so its teardown runs within this test.
        activity.finish();
    }

    @Test
    public void encryptedIssueIsDecryptedWhileExtracting() throws Exception {
        // The encrypted flag together with the .enc archive makes the extraction go through the
        // decryptor from the load delegate.
        LibraryIssue issue = download("issue2", GUID2, "archive.tar.enc", true);
        Issue parsed = issue.getIssue();
        assertNotNull(parsed);
        assertEquals(2, parsed.getSpreads().size());
        // The page file lies under the issue's base path only if the archive was decrypted into a
        // readable tar and extracted.
        assertTrue(new File(parsed.getIssueBasePath(), "pages/p2.webp").isFile());
    }
}
