/*
 * Drives the news tab fragments in Robolectric activities against StubServer, whose recorded
 * request lines the tests inspect. Each test waits for MaggioStandalone to reach AppState.OK, then
 * hosts a fragment with show or starts the main screen, and polls with await, which drains the
 * main looper under a 20-second limit. texts collects the visible TextView strings of a view tree
 * in depth-first order, and banner finds the ad slot view. Before each test the feed-pick manager
 * is replaced and the shared layout controllers are cleared; after each test every started
 * activity is closed.
 */
package fi.selbenix.maggio.library.localnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import fi.kymensanomat.android.R;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.StartedActivities;
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder;
import fi.selbenix.maggio.library.news.News3000LayoutViewProvider;
import fi.selbenix.maggio.library.news.News3000ListController;
import fi.selbenix.maggio.library.news.NewsListIndex;
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider;
import fi.selbenix.maggio.library.news.SearchNewsFragment;
import fi.selbenix.maggio.library.ui.LibraryActivity;

/** The news tabs as the app start sets them up: the editable feed (laid out by the spec, or the classic list) and search. */
@RunWith(RobolectricTestRunner.class)
public class NewsTabTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Gets the stub server before any test, so the app start that each test waits for can
        // reach it.
        StubServer.get();
    }

    private LocalNewsFeedIdListManager picks;

    /**
     * The picks and the feed layout controllers live in process-wide holders; each test's app gets
     * its own, so a list's first rows are its own layout, not the one an earlier test's list left
     * (a layout controller replays its last rows to a new list).
     */
    @Before
    public void freshPicksAndLayouts() {
        picks = new LocalNewsFeedIdListManager(RuntimeEnvironment.getApplication());
        // Installs this test's own manager in the process-wide holder, so a pick made by one test
        // does not carry into the next.
        Provider.INSTANCE.getLocalNewsFeedIdListManager().set(picks);
        // Clears the holder's private "store" map by reflection, so each list builds a fresh
        // layout controller instead of receiving the rows an earlier controller replays.
        ReflectionHelpers.<java.util.Map<?, ?>>getField(FeedStylingControllerHolder.INSTANCE, "store").clear();
    }

    @After
    public void endActivities() {
        StartedActivities.closeAll();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // A 20-second deadline; on expiry an AssertionError fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs the tasks posted to the main looper so that results delivered from background
            // work reach the views between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // Only the view's own visibility is tested and the walk goes on into children regardless,
        // so a visible TextView inside a hidden parent still counts.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    static FragmentActivity show(Fragment fragment) {
        // Started through StartedActivities, so endActivities closes it after the test.
        FragmentActivity activity = StartedActivities.setup(FragmentActivity.class, null).get();
        // An AppCompat theme is set before the fragment's views are inflated.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // commitNow adds the fragment synchronously, so its views exist when this returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    @Test
    public void feedIsLaidOutBySpecWithImagesAndPullToRefreshReloads() throws Exception {
        StubServer server = StubServer.get();
        await(() -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        FragmentActivity activity = show(LocalNews3000Fragment.Companion.create("Uutiset"));
        View content = activity.findViewById(R.id.m_n3k_content_view);

        // The visible rows of the spec's layout: kicker above headline, the picked feeds in order.
        await(() -> texts(content).contains("Harbour dredging starts in Kotka"));
        List<String> shown = texts(content);
        // Depth-first order puts the kicker directly before its headline: the "Kotka" label sits
        // at the headline's index minus one.
        assertEquals(shown.indexOf("Harbour dredging starts in Kotka") - 1, shown.indexOf("Kotka"));
        // Rows stack down the scrolled content, which is as tall as they are.
        View lastRow = ((ViewGroup) content).getChildAt(((ViewGroup) content).getChildCount() - 1);
        // The last row starts below the top and ends within the content view's height.
        assertTrue(lastRow.getY() > 0 && lastRow.getY() + lastRow.getHeight() <= content.getHeight());
        // The karhula feed was fetched along with the other picked feeds.
        assertTrue(server.requests().contains("GET /news/local-karhula.json"));
        await(() -> server.requests().stream().anyMatch(r -> r.startsWith("GET /news/images/harbour.png")));

        // Counts feed requests before the refresh, so a later count above it shows that a new
        // request went out.
        long feedRequests = server.requests().stream().filter(r -> r.contains("/news/feed.json")).count();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.m_news_list_refresh_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        await(() -> server.requests().stream().filter(r -> r.contains("/news/feed.json")).count() > feedRequests);
        // After the reload the spinner is off and the headline is back in view.
        await(() -> !refresh.isRefreshing());
        assertTrue(texts(content).contains("Harbour dredging starts in Kotka"));
    }

    private static FrontSectionBannerAdViewProvider.BannerAdView banner(View view) {
        if (view instanceof FrontSectionBannerAdViewProvider.BannerAdView) {
            return (FrontSectionBannerAdViewProvider.BannerAdView) view;
        }
        // The loop condition checks for a ViewGroup, so a leaf ends the search with no iterations;
        // the first banner in depth-first order is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            FrontSectionBannerAdViewProvider.BannerAdView found = banner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void bannerItemGetsAnAdSlotThatTheAdStandInLeavesEmpty() throws Exception {
        await(() -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        // The main screen, on the news group, lends the ad view providers its context.
        ActivityController<LibraryActivity> controller = StartedActivities.setup(LibraryActivity.class, null);
        BottomNavigationView bar = controller.get().findViewById(R.id.m_bottom_navigation_bar);
        await(() -> bar.getMenu().size() > 0);
        // Item id 0 selects the news group, whose screen holds the banner item.
        bar.setSelectedItemId(0);
        View screen = controller.get().getWindow().getDecorView();
        await(() -> banner(screen) != null);

        // The ad was asked for; the stand-in's no fill is logged and no ad view joins the slot.
        await(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("onAdFailedToLoad - errorCode: 3")));
        // The slot stays empty after the failed load.
        assertEquals(0, banner(screen).getChildCount());
    }

    @Test
    public void pickingOneFeedShowsOnlyItsArticlesAtOnceAndThePickIsKept() throws Exception {
        await(() -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        Fragment fragment = LocalNews3000Fragment.Companion.create("Uutiset");
        FragmentActivity activity = show(fragment);
        View content = activity.findViewById(R.id.m_n3k_content_view);
        await(() -> texts(content).contains("Harbour dredging starts in Kotka"));
        // The controller and its row provider are private fields of the fragment and controller,
        // read by reflection.
        News3000ListController controller = ReflectionHelpers.getField(fragment, "controller");
        News3000LayoutViewProvider rows = ReflectionHelpers.getField(controller, "layoutViewProvider");
        // Row count before the pick; the smaller layout after unchecking a feed must drop below
        // it.
        int shownRows = ReflectionHelpers.<List<?>>getField(controller, "frames").size();

        // The group's two feeds, both picked; uncheck the first.
        activity.findViewById(R.id.m_local_news_pick_feeds).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView feeds = dialog.getListView();
        // The dialog lists the group's two feeds, both checked because no pick is stored yet.
        assertEquals(Arrays.asList("Uutiset", "Karhula"), Arrays.asList(feeds.getAdapter().getItem(0), feeds.getAdapter().getItem(1)));
        assertTrue(feeds.isItemChecked(0) && feeds.isItemChecked(1));
        // Clicking the first item unchecks it, leaving only Karhula.
        shadowOf(feeds).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs only the next main-thread task, so the rows laid out for the new pick are not yet
        // taken over when the loop below polls.
        shadowOf(Looper.getMainLooper()).runOneTask();

        // The fewer rows are laid out off the main thread; until the main thread takes them over,
        // the rows on screen still get their views.
        long end = System.currentTimeMillis() + 20000;
        // blockingFirst takes the controller's current positioned articles; the loop ends once
        // that list is shorter than the old row count.
        while (FeedStylingControllerHolder.INSTANCE.getFeedStylingController("Uutiset").getPositionedArticles().blockingFirst().size() >= shownRows) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // The old last row still gets a view, although the smaller layout has fewer rows.
        assertNotNull(rows.viewAt(new NewsListIndex(shownRows - 1, 0), controller));

        await(() -> !texts(content).contains("Harbour dredging starts in Kotka"));
        assertTrue(texts(content).contains("Road works on Karhulantie"));

        // The next start (a fresh manager over the same preferences) shows the pick.
        endActivities();
        // A new manager with no in-memory state, so the pick shown afterwards must come from what
        // was stored.
        Provider.INSTANCE.getLocalNewsFeedIdListManager().set(new LocalNewsFeedIdListManager(RuntimeEnvironment.getApplication()));
        View again = show(LocalNews3000Fragment.Companion.create("Uutiset")).findViewById(R.id.m_n3k_content_view);
        await(() -> texts(again).contains("Road works on Karhulantie"));
        assertFalse(texts(again).contains("Harbour dredging starts in Kotka"));
    }

    @Test
    public void classicListShowsOnlyTheFeedsTheUserPicked() throws Exception {
        await(() -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        // The pick is stored before the fragment is created, so the first list already shows only
        // the karhula feed.
        picks.setFeedIds("Uutiset", Collections.singletonList("karhula"));
        FragmentActivity activity = show(LocalNewsFragment.Companion.create("Uutiset"));
        View list = activity.findViewById(R.id.m_news_list);

        await(() -> texts(list).contains("Road works on Karhulantie"));
        assertFalse(texts(list).contains("Harbour dredging starts in Kotka"));
    }

    @Test
    public void searchTabShowsMatchingArticlesAndNoneForAnEmptyQuery() throws Exception {
        StubServer server = StubServer.get();
        await(() -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        // The search URL is a template whose {query} part is filled from the search view.
        FragmentActivity activity = show(SearchNewsFragment.Companion.create(server.url("/news/search?q={query}"), "Haku"));
        View content = activity.findViewById(R.id.m_n3k_content_view);
        SearchView search = activity.findViewById(R.id.m_search_news_search_view);

        search.setQuery("harbour kotka", true);
        await(() -> texts(content).contains("Harbour dredging starts in Kotka"));
        assertFalse(texts(content).contains("KTP wins the derby"));

        search.setQuery("volcano", true);
        // A query without matches shows the empty-result toast and no rows.
        await(() -> activity.getString(R.string.ui_news_search_empty_result).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(texts(content).isEmpty());

        search.setQuery("harbour", true);
        await(() -> texts(content).contains("Harbour dredging starts in Kotka"));
        // Clearing the query without submitting empties the results.
        search.setQuery("", false);
        await(() -> texts(content).isEmpty());
    }
}
