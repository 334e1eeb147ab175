/*
 * Drives the library's main screen under Robolectric against the stub server. Each test waits for
 * the app to reach AppState.OK, sets up LibraryActivity through StartedActivities and waits for
 * the bottom bar to fill. The helpers build on one another: startMainScreen, then startOnEpaper,
 * which selects the e-paper group and waits until the catalog holds the free issue, then
 * epaperGrid, which finds the first swiper page's grid once it lays out two cells. The tests act
 * through the activity, local broadcasts and clicks, then check views, started intents, downloader
 * state and the requests the stub server recorded.
 */
package fi.selbenix.maggio.library.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import fi.kymensanomat.android.R;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.StartedActivities;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.ProductDetailActivity;
import fi.selbenix.maggio.library.model.TabGroupConfig;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The main screen as the app starts it: the config's tab groups in the bottom bar, the group's
 * swiper pages, the last tab kept.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs after every test and closes what StartedActivities set up, so no screen or activity
     * state carries into the next test.
     */
    @After
    public void endActivities() {
        StartedActivities.closeAll();
    }

    /**
     * The catalog issue the tests use as the free one: tapping it downloads without a purchase and
     * later opens the reader.
     */
    private static final UUID FREE = UUID.fromString("3f2b1c4e-0000-4000-8000-000000000001");

    /**
     * Calls StubServer.get() once before any test of the class, before the first app start makes
     * requests to it.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.get();
    }

    /**
     * Polls the condition until it holds or 20 seconds of wall-clock time pass, and fails naming
     * what it waited for. Each round advances the paused main looper by 20 ms and also sleeps 20
     * ms of real time, so main-thread posts and background threads both make progress. A condition
     * that already holds returns at once, after one final idle.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is fixed on entry and measured in real milliseconds, not in the looper's
        // virtual clock.
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // the clock moves on too, so that frames (layout) and delayed posts run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Runs what the last round posted, so the caller sees a settled main thread as soon as the
        // condition holds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The index of the first tab group that holds the given tab. */
    public static int groupOf(String tabId) {
        final TabGroupConfig[] groups = UserProfile.newInstance(RuntimeEnvironment.getApplication()).getAppConfig().tabGroups;
        for (int i = 0; i < groups.length; i++) {
            if (groups[i].getTabs() != null && groups[i].getTabs().contains(tabId)) return i;
        }
        // Fails the test with the tab id rather than returning a sentinel, so a config without
        // that tab is reported by name.
        throw new AssertionError("no group holds " + tabId);
    }

    /**
     * Waits for the app to finish starting, then sets up LibraryActivity and waits until the
     * bottom bar has at least one item, because callers read and select menu items right after
     * this returns.
     */
    private static ActivityController<LibraryActivity> startMainScreen() throws InterruptedException {
        await("app start", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        final ActivityController<LibraryActivity> controller = StartedActivities.setup(LibraryActivity.class, null);
        await("tab bar", () -> ((BottomNavigationView) controller.get().findViewById(R.id.m_bottom_navigation_bar)).getMenu().size() > 0);
        return controller;
    }

    /**
     * Checks one menu item per tab group, that the e-paper group shows a LibrarySwiperFragment
     * with three pages, and that a new activity opens on that same group after the first one is
     * destroyed.
     */
    @Test
    public void opensWithABottomTabPerGroupAndKeepsTheLastTab() throws Exception {
        final ActivityController<LibraryActivity> controller = startMainScreen();
        final int groups = UserProfile.newInstance(RuntimeEnvironment.getApplication()).getAppConfig().tabGroups.length;
        final BottomNavigationView bar = controller.get().findViewById(R.id.m_bottom_navigation_bar);
        assertEquals(groups, bar.getMenu().size());

        final int epaperGroup = groupOf("epaper");
        bar.setSelectedItemId(epaperGroup);
        // Selection hands the fragment change to the main looper; idling applies it before the
        // fragment manager is asked for the content fragment.
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment shown = controller.get().getSupportFragmentManager().findFragmentById(R.id.m_library_content_view);
        assertTrue(shown instanceof LibrarySwiperFragment);
        final ViewPager pager = shown.requireView().findViewById(R.id.m_viewpager);
        // epaper, weekly and downloads: the group's tabs, each a sliding tab
        assertEquals(3, pager.getAdapter().getCount());
        // The full teardown means the selected group must come from what the screen stored, not
        // from a live activity.
        controller.pause().stop().destroy();

        final ActivityController<LibraryActivity> again = startMainScreen();
        // The new activity selects the e-paper group on its own, so the last tab is restored
        // across activity instances.
        assertEquals(epaperGroup, ((BottomNavigationView) again.get().findViewById(R.id.m_bottom_navigation_bar)).getSelectedItemId());
    }

    /** The main screen on the e-paper group, once the catalog has the stub's issues. */
    private static ActivityController<LibraryActivity> startOnEpaper() throws InterruptedException {
        final ActivityController<LibraryActivity> controller = startMainScreen();
        ((BottomNavigationView) controller.get().findViewById(R.id.m_bottom_navigation_bar)).setSelectedItemId(groupOf("epaper"));
        // The catalog loads asynchronously from the stub; until the free issue is in it, the grid
        // has nothing to show.
        await("catalog", () -> IssueCatalogHolder.INSTANCE.getIssueCatalog().issue(FREE) != null);
        return controller;
    }

    /**
     * Reaches the grid through the content fragment, its pager and the adapter's page 0, then
     * waits until two cells are laid out. Callers rely on the newest-first order: cell 0 is the
     * newer, paid issue and cell 1 the free one.
     */
    private static RecyclerView epaperGrid(LibraryActivity activity) throws InterruptedException {
        final Fragment swiper = activity.getSupportFragmentManager().findFragmentById(R.id.m_library_content_view);
        final ViewPager pager = swiper.requireView().findViewById(R.id.m_viewpager);
        final Fragment page = ((LibraryPageAdapter) pager.getAdapter()).fragmentAt(0);
        final RecyclerView grid = page.requireView().findViewById(R.id.m_grid);
        await("grid", () -> grid.getChildCount() == 2);
        return grid;
    }

    @Test
    public void epaperTabShowsItsIssuesWithCoversProgressAndPullToRefresh() throws Exception {
        final LibraryActivity activity = startOnEpaper().get();
        final RecyclerView grid = epaperGrid(activity);
        // the tab's product tag only (testpaper: issues 1 and 2), newest first, each with a cover
        final IssueViewHolder newest = (IssueViewHolder) grid.getChildViewHolder(grid.getChildAt(0));
        assertEquals(UUID.fromString("3f2b1c4e-0000-4000-8000-000000000002"), newest.getIssueId());
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertNotNull(((IssueViewHolder) grid.getChildViewHolder(grid.getChildAt(i))).coverView.getDrawable());
        }

        // the downloader's progress broadcast reaches the issue's cell
        final Intent progress = new Intent(IssueDownloader.ACTION_DOWNLOAD_PROGRESS)
                .putExtra(IssueDownloader.EXTRA_ISSUE_ID, newest.getIssueId().toString())
                .putExtra(IssueDownloader.EXTRA_PROGRESS, 40);
        // The cell takes progress from the downloader's local broadcast; idling delivers it on the
        // main thread before the bar is read.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(progress);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, newest.progressBar.getVisibility());
        assertEquals(40, newest.progressBar.getProgress());

        // a pull asks the issues list again
        final StubServer server = StubServer.get();
        // Counts the issue-list requests so far; the wait below only needs the count to grow, so
        // requests made during start-up do not matter.
        final long before = server.requests().stream().filter(r -> r.contains("/editions/issues.json")).count();
        final SwipeRefreshLayout refresh = activity.findViewById(R.id.m_remote_data_loading_indicator);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        await("sync", () -> server.requests().stream().filter(r -> r.contains("/editions/issues.json")).count() > before);
    }

    @Test
    public void freeIssueDownloadsAndOpensTheReaderASecondTapCancels() throws Exception {
        final LibraryActivity activity = startOnEpaper().get();
        final CatalogEntry free = IssueCatalogHolder.INSTANCE.getIssueCatalog().issue(FREE);
        final View cell = epaperGrid(activity).getChildAt(1);

        activity.onIssueSelected(free, cell, 0);
        assertTrue(IssueDownloader.INSTANCE.isIssueDownloading(FREE));
        activity.onIssueSelected(free, cell, 0);
        assertFalse(IssueDownloader.INSTANCE.isIssueDownloading(FREE));

        activity.onIssueSelected(free, cell, 0);
        // The download finishes off the main thread, so the test polls for the started activity
        // instead of checking it at once.
        await("reader", () -> shadowOf(activity).peekNextStartedActivity() != null);
        final Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(IssueDownloader.READER_ACTIVITY, reader.getComponent().getClassName());
        assertEquals("testpaper", reader.getStringExtra("ProductTag"));
    }

    @Test
    public void paidIssueWithoutAccessGoesToProductDetails() throws Exception {
        final LibraryActivity activity = startOnEpaper().get();
        final CatalogEntry paid = IssueCatalogHolder.INSTANCE.getIssueCatalog().issue(UUID.fromString("3f2b1c4e-0000-4000-8000-000000000002"));
        activity.onIssueSelected(paid, epaperGrid(activity).getChildAt(0), 0);
        final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ProductDetailActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(4328, started.requestCode);
        assertEquals("fi.kymensanomat.issue2", started.intent.getStringExtra("single_product_id"));
        assertFalse(IssueDownloader.INSTANCE.isIssueDownloading(paid.getUuid()));
    }

    @Test
    public void downloadsPageListsTheCompletedDownloadNotACancelledOneAndDeleteModeDeletesTheSelected() throws Exception {
        final ActivityController<LibraryActivity> controller = startOnEpaper();
        final LibraryActivity activity = controller.get();
        final CatalogEntry free = IssueCatalogHolder.INSTANCE.getIssueCatalog().issue(FREE);
        final View cell = epaperGrid(activity).getChildAt(1);
        // a cancelled download keeps its partial files (to resume) but is not listed
        activity.onIssueSelected(free, cell, 0);
        activity.onIssueSelected(free, cell, 0);
        // The cancelled issue still has files on disk, which is why the empty page below shows
        // that files on disk alone do not make an issue listed.
        assertTrue(free.isOnDisk());

        final Fragment swiper = activity.getSupportFragmentManager().findFragmentById(R.id.m_library_content_view);
        final ViewPager pager = swiper.requireView().findViewById(R.id.m_viewpager);
        // Page 2 is the third of the group's three tabs, the downloads page.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        final DownloadedIssuesFragment downloads = (DownloadedIssuesFragment) ((LibraryPageAdapter) pager.getAdapter()).fragmentAt(2);
        final View page = downloads.requireView();
        final RecyclerView grid = page.findViewById(R.id.m_grid);
        await("empty downloads", () -> page.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);

        activity.onIssueSelected(free, cell, 0);
        // Once the download finishes, a pause and resume lets the downloads page load its list
        // again before the wait below.
        await("download", () -> !IssueDownloader.INSTANCE.isIssueDownloading(FREE));
        controller.pause().resume();
        // the header, then the one downloaded issue
        await("downloads", () -> grid.getAdapter().getItemCount() == 2 && grid.getChildCount() == 2);

        // The delete button turns on selection mode; clicking adapter position 1, the first item
        // after the header, selects download index 0.
        page.findViewById(R.id.m_toolbar_delete_items_button).performClick();
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(downloads.isSelected(0));
        final View select = page.findViewById(R.id.m_toolbar_delete_items_select_all_button);
        // with a selection the button clears it, with none it selects all
        select.performClick();
        assertFalse(downloads.isSelected(0));
        select.performClick();
        assertTrue(downloads.isSelected(0));
        page.findViewById(R.id.m_toolbar_delete_items_delete_button).performClick();
        // Deleting removes the issue's files and leaves only the header item in the adapter, so
        // the empty view shows again.
        await("deleted", () -> !free.isOnDisk() && grid.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, page.findViewById(android.R.id.empty).getVisibility());
    }

    /**
     * Counts every dialog Robolectric recorded as shown that is an AlertDialog whose custom title
     * TextView reads the given title. Dismissed dialogs still count, so the result is how many
     * times that alert was shown.
     */
    private static long alertsTitled(String title) {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof AlertDialog
                && title.contentEquals(((TextView) shadowOf((AlertDialog) dialog).getCustomTitleView()).getText())).count();
    }

    @Test
    public void alertsShowOnceOrEveryTimePerTheirNagType() throws Exception {
        final ActivityController<LibraryActivity> controller = startMainScreen();
        // the issues list's alert is "once"
        await("issues alert", () -> alertsTitled("Welcome to the test library") == 1);
        // Takes the activity's private UserProfile and replaces the alert in its config object, so
        // the next resume reads the new alert from that same object.
        final UserProfile profile = ReflectionHelpers.getField(controller.get(), "mUserProfile");
        profile.getAppConfig().alertConfiguration = new Gson().fromJson(
                "{\"identifier\": \"storm\", \"title\": \"Storm warning\", \"nag_type\": \"always\"}", AlertConfiguration.class);
        controller.pause().resume();
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alertsTitled("Storm warning"));
        assertEquals(1, alertsTitled("Welcome to the test library"));
    }

    @Test
    public void webTabLoadsItsPage() throws Exception {
        final LibraryActivity activity = startMainScreen().get();
        ((BottomNavigationView) activity.findViewById(R.id.m_bottom_navigation_bar)).setSelectedItemId(groupOf("weather"));
        shadowOf(Looper.getMainLooper()).idle();
        final Fragment swiper = activity.getSupportFragmentManager().findFragmentById(R.id.m_library_content_view);
        final ViewPager pager = swiper.requireView().findViewById(R.id.m_viewpager);
        final Fragment page = ((LibraryPageAdapter) pager.getAdapter()).fragmentAt(0);
        assertTrue(page instanceof WebFragment);
        assertEquals(StubServer.get().url("/ui/weather.html"), shadowOf((WebView) page.requireView()).getLastLoadedUrl());
    }
}
