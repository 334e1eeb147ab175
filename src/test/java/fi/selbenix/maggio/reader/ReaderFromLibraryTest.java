/*
 * Each test reaches the reader the way the app does. startLibrary waits for the app start and
 * asserts Maggio is configured. readerIntentFromLibrary taps an issue and answers the reader
 * intent the library started, and the test sets up IssueReadingActivity with it to inspect its
 * SpreadPager and Maggio's presentation info. Waiting and view lookups go through ReaderJobsTest,
 * analytics uploads are read from the stub server's posts after a baseline count, and
 * SettingsPageTest reuses readerIntentFromLibrary.
 */
package fi.selbenix.maggio.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.editions.internal.ads.AdManagerHolder;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.maggio.library.AppStartTest;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.StartedActivities;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.view.SpreadPager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The reader as the running app reaches it: the Application has configured Maggio and the config
 * sync the library's parts; an issue tapped in the library is downloaded from the stub server and
 * opened in IssueReadingActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderFromLibraryTest {

    /**
     * Closes what StartedActivities set up after each test, so a reader or library from one test
     * does not reach the next.
     */
    @After
    public void endActivities() {
        StartedActivities.closeAll();
    }
    private static final UUID FREE_ISSUE = UUID.fromString("3f2b1c4e-0000-4000-8000-000000000001");
    /** Has the ad slot "page" and a crossword on its back page. */
    private static final UUID WEEKLY_ISSUE = UUID.fromString("3f2b1c4e-0000-4000-8000-000000000003");

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.get();
    }

    /**
     * The library screen syncs the catalog the app made; a tap on an issue downloads it and starts
     * the reader with the intent IssueDownloader hands back.
     */
    public static Intent readerIntentFromLibrary(LibraryActivity library, UUID issue) throws Exception {
        // The catalog is fetched once and polled until it holds the issue, so the tap below gets a
        // real entry.
        IssueCatalog catalog = IssueCatalogHolder.INSTANCE.getIssueCatalog();
        ReaderJobsTest.await("catalog", () -> catalog.issue(issue) != null);
        // No cell view is passed; only the download and the start of the reader are exercised
        // here.
        library.onIssueSelected(catalog.issue(issue), null, 0);
        // The download runs off the main thread, so the started activity is polled for.
        ReaderJobsTest.await("reader start", () -> shadowOf(library).peekNextStartedActivity() != null);
        Intent reader = shadowOf(library).getNextStartedActivity();
        assertEquals(IssueReadingActivity.class.getName(), reader.getComponent().getClassName());
        return reader;
    }

    /**
     * Waits for the Application's start to reach OK and checks that Maggio was configured on the
     * way, before the library is set up.
     */
    private static ActivityController<LibraryActivity> startLibrary() throws Exception {
        ReaderJobsTest.await("launch", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        assertTrue(Maggio.isInstanceConfigured());
        return StartedActivities.setup(LibraryActivity.class, null);
    }

    private static SpreadPager pager(IssueReadingActivity activity) {
        return activity.findViewById(fi.selbenix.maggio.R.id.maggioReaderSpreadsPager);
    }

    @Test
    public void issueDownloadedFromTheLibraryOpensAtItsFirstPage() throws Exception {
        Intent reader = readerIntentFromLibrary(startLibrary().get(), FREE_ISSUE);
        assertEquals("testpaper", reader.getStringExtra(Maggio.ANALYTICS_PRODUCT_TAG));

        IssueReadingActivity activity = StartedActivities.setup(IssueReadingActivity.class, reader).get();
        SpreadPager pager = pager(activity);
        String presentationId = reader.getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY);
        assertEquals(2, Maggio.getInstance().getPresentationInfo(presentationId).getIssue().pageCount());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        ReaderJobsTest.await("first page drawn", () -> ReaderJobsTest.pagesDrawn(ReaderJobsTest.spreadView(pager, 0)));
        assertEquals("page-1-1", activity.getPagesFragment().getCurrentPage().getPage().getGuid());
    }

    @Test
    public void issueWithAnAdSlotShowsASlotAdSpreadAndSwipesAreLogged() throws Exception {
        // Before the looper runs: the ad library reports on the main thread when its slot ads are in.
        AdManager ads = AdManagerHolder.INSTANCE.adManager();
        // A one-element array, so the anonymous listener can set a flag that the wait's lambda
        // reads.
        boolean[] slotAdsReady = new boolean[1];
        ads.addSlotListener(new AdManager.SlotListener() {
            @Override
            public void onAdAvailable(SlotAdFlight slotAdFlight, String userInfo) {
            }

            @Override
            public void onAllAdsDownloaded() {
                slotAdsReady[0] = true;
            }
        });
        StubServer server = StubServer.get();
        // Baseline count of posts, so only uploads made after this point are searched below.
        int posts = server.posts().size();
        ActivityController<LibraryActivity> library = startLibrary();
        // The slot ads must be in before the issue opens, so that its ad spread can be built.
        ReaderJobsTest.await("slot ads", () -> slotAdsReady[0]);

        Intent reader = readerIntentFromLibrary(library.get(), WEEKLY_ISSUE);
        ActivityController<IssueReadingActivity> controller = StartedActivities.setup(IssueReadingActivity.class, reader);
        SpreadPager pager = pager(controller.get());
        IssueViewModel issue = Maggio.getInstance().getPresentationInfo(
                reader.getStringExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY)).getIssue();
        // The cover, the ad that the stub ad server's selector picks for the slot, the back page.
        assertEquals(3, pager.getAdapter().getCount());
        // Spread 1 is the ad spread, and its first page carries the ad the stub's selector picked.
        assertEquals("ad-sport", issue.getSpread(1).getFirstPage().getSlotAdFlight().getAd().getIdentifier());

        // Moves onto the ad spread and then on to the back page.
        pager.setCurrentItem(1, true);
        pager.setCurrentItem(2, true);
        // To the background: the ad inventory events are uploaded.
        controller.pause().stop().destroy();
        library.pause().stop().destroy();
        // Waits until an upload since the baseline contains a display_opportunity event.
        ReaderJobsTest.await("upload", () -> AppStartTest.analyticsUploadsSince(server, posts).contains("display_opportunity"));
        // Onto the ad and past it.
        assertEquals(2, AppStartTest.analyticsUploadsSince(server, posts).split("\"slot\":\"page\"", -1).length - 1);
    }

    /**
     * Opens the weekly issue from a new library, jumps without animation to the last spread and
     * waits for it to draw, then looks for any view whose content description is crossword. Both
     * activities are torn down before it answers, so one test can call it twice.
     */
    private static boolean crosswordOverlayShown() throws Exception {
        ActivityController<LibraryActivity> library = startLibrary();
        Intent reader = readerIntentFromLibrary(library.get(), WEEKLY_ISSUE);
        ActivityController<IssueReadingActivity> controller = StartedActivities.setup(IssueReadingActivity.class, reader);
        SpreadPager pager = pager(controller.get());
        int backPage = pager.getAdapter().getCount() - 1;
        pager.setCurrentItem(backPage, false);
        ReaderJobsTest.await("back page drawn", () -> ReaderJobsTest.pagesDrawn(ReaderJobsTest.spreadView(pager, backPage)));
        boolean shown = ReaderJobsTest.find(ReaderJobsTest.spreadView(pager, backPage), View.class).stream()
                .anyMatch(view -> "crossword".contentEquals(String.valueOf(view.getContentDescription())));
        controller.pause().stop().destroy();
        library.pause().stop().destroy();
        return shown;
    }

    @Test
    public void crosswordPageGetsItsOverlayWhileTheConfigEnablesCrosswords() throws Exception {
        assertTrue(crosswordOverlayShown());

        StubServer server = StubServer.get();
        byte[] config = new String(Files.readAllBytes(server.dataDir("core/app_config.json").toPath()), StandardCharsets.UTF_8)
                .replace("\"editions_enable_crosswords\": true", "\"editions_enable_crosswords\": false")
                .getBytes(StandardCharsets.UTF_8);
        server.handle("/core/app_config.json", ex -> StubServer.send(ex, 200, "application/json", config));
        try {
            MaggioStandalone.INSTANCE.startResettingApp();
            assertFalse(crosswordOverlayShown());
        } finally {
            // Removes the override even when the assertion fails, so later tests get the stub's
            // own config file.
            server.unhandle("/core/app_config.json");
        }
    }
}
