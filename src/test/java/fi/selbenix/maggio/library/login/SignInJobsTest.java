/*
 * Drives sign-in and sign-out against StubServer in Robolectric activities, with each test waiting
 * first for the app to reach AppState.OK. signInThroughTheLoginPage follows the user's path: the
 * login screen's first item opens the stub's page, the test fetches that page, takes its first
 * link and hands it to LaunchActivity as a view intent, then sets up the main screen that the
 * launcher starts. epaperPager selects the e-paper group in the bottom bar and returns the
 * swiper's pager. The tests check the login screen's items, that sign-out clears the profile,
 * paid-issue access before and after sign-out, and the bookmarks page that appears only when
 * signed in.
 */
package fi.selbenix.maggio.library.login;

import static fi.selbenix.maggio.library.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.kymensanomat.android.R;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.maggio.library.StartedActivities;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.ProductDetailActivity;
import fi.selbenix.maggio.library.billing.ProductDetailJobsTest;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.login.ui.LoginActivity;
import fi.selbenix.maggio.library.ui.BookmarksFragment;
import fi.selbenix.maggio.library.ui.LaunchActivity;
import fi.selbenix.maggio.library.ui.LibraryActivity;
import fi.selbenix.maggio.library.ui.LibraryPageAdapter;
import fi.selbenix.maggio.library.ui.MainScreenTest;
import fi.selbenix.maggio.library.ui.SettingsPageFragment;
import fi.selbenix.maggio.reader.IssueReadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signing in through the config's login view and signing out from the settings page; what the
 * signed-in account opens: its paid issues and its bookmarks.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @After
    public void endActivities() {
        StartedActivities.closeAll();
    }

    @Before
    public void started() throws Exception {
        // Gets the stub server first, so the app start awaited next can load against it.
        StubServer.get();
        await("app start", () -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
    }

    @Test
    public void loginScreenListsTheConfigsItemsAndOpensTheirLinks() {
        LoginActivity login = StartedActivities.setup(LoginActivity.class, null).get();

        // The config's login view has no username and password form, only its two links.
        assertEquals(View.GONE, login.findViewById(R.id.login_form).getVisibility());
        LinearLayout items = login.findViewById(R.id.login_items);
        // Two buttons, in config order: sign in, then reset password.
        assertEquals(2, items.getChildCount());
        assertEquals(login.getString(R.string.ui_login_sign_in), ((Button) items.getChildAt(0)).getText().toString());
        assertEquals(login.getString(R.string.ui_login_reset_password), ((Button) items.getChildAt(1)).getText().toString());

        // The reset-password item opens its link as a view intent rather than inside the app.
        items.getChildAt(1).performClick();
        Intent opened = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:18765/login/reset.html", opened.getDataString());
    }

    @Test
    public void signOutFromSettingsForgetsTheUser() throws Exception {
        LibraryActivity library = StartedActivities.setup(LibraryActivity.class, null).get();
        UserProfile profile = UserProfile.newInstance(library);
        // Sets the authorization directly on the profile, with no server round trip.
        profile.setTokenAuthorization("abc123");
        profile.setUserName("reader@example.com");
        assertTrue(profile.isAuthenticated());

        SettingsPageFragment settings = SettingsPageFragment.newInstance();
        library.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        // The sign-out click's work is posted to the main looper, hence the idle before the
        // checks.
        settings.requireView().findViewById(R.id.sign_out_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(profile.isAuthenticated());
        // Sign-out removes the stored authorization as well as the authenticated state.
        assertEquals(null, profile.getAuthorization());
    }

    /**
     * Signs in as a user does: the login screen opens the stub's sign-in page, whose link (the
     * app's login callback) the launcher takes; answers the main screen it starts.
     */
    private static LibraryActivity signInThroughTheLoginPage() throws Exception {
        LoginActivity login = StartedActivities.setup(LoginActivity.class, null).get();
        ((LinearLayout) login.findViewById(R.id.login_items)).getChildAt(0).performClick();
        String page;
        // Fetches the sign-in page over HTTP from the URL the login item opened.
        try (InputStream in = new URL(shadowOf(login).getNextStartedActivity().getDataString()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first href on the page is taken as the callback link.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(link.find());
        // The link comes HTML-escaped from the page, so &amp; is turned back into & before
        // parsing.
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1).replace("&amp;", "&")));
        LaunchActivity launch = StartedActivities.setup(LaunchActivity.class, callback).get();
        // Waits until the launcher has started its next activity, the main screen.
        await("main screen", () -> shadowOf(launch).peekNextStartedActivity() != null);
        return StartedActivities.setup(LibraryActivity.class, shadowOf(launch).getNextStartedActivity()).get();
    }

    @Test
    public void theSignedInAccountsPaidIssueOpensAndIsClosedAgainAfterSignOut() throws Exception {
        // Collects sync-end intents; a growing size marks each finished sync.
        List<Intent> syncEnds = ProductDetailJobsTest.syncEnds();
        LibraryActivity library = signInThroughTheLoginPage();
        await("the signed-in sync", () -> !syncEnds.isEmpty());
        CatalogEntry paid = IssueCatalogHolder.INSTANCE.getIssueCatalog().issue(UUID.fromString("3f2b1c4e-0000-4000-8000-000000000002"));
        // The account's product access came with the issues: its paid issue downloads and opens.
        assertEquals(IssueAccess.HAS_ACCESS, MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider().accessToIssue(paid));
        library.onIssueSelected(paid, null, 0);
        // The started activity must be the reader, which shows the paid issue was downloaded and
        // opened rather than offered for sale.
        await("reader", () -> {
            Intent started = shadowOf(library).getNextStartedActivity();
            return started != null && IssueDownloader.READER_ACTIVITY.equals(started.getComponent().getClassName());
        });

        SettingsPageFragment settings = SettingsPageFragment.newInstance();
        library.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        // Sync count before sign-out, so the anonymous sync can be told apart from the signed-in
        // one.
        int signedInSyncs = syncEnds.size();
        settings.requireView().findViewById(R.id.sign_out_button).performClick();
        await("the anonymous sync", () -> syncEnds.size() > signedInSyncs);
        assertEquals(IssueAccess.NO_ACCESS, MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider().accessToIssue(paid));
        // Anonymous again: the issue is closed and a tap offers its products.
        library.onIssueSelected(paid, null, 0);
        await("product details", () -> shadowOf(library).peekNextStartedActivity() != null);
        assertEquals(ProductDetailActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());
    }

    /** The pages of the e-paper group's swiper, shown. */
    private static ViewPager epaperPager(LibraryActivity library) throws InterruptedException {
        BottomNavigationView bar = library.findViewById(R.id.m_bottom_navigation_bar);
        await("tab bar", () -> bar.getMenu().size() > 0);
        // Selects the bottom bar item of the "epaper" group; the idle lets the swiper fragment be
        // attached before it is looked up.
        bar.setSelectedItemId(MainScreenTest.groupOf("epaper"));
        shadowOf(Looper.getMainLooper()).idle();
        Fragment swiper = library.getSupportFragmentManager().findFragmentById(R.id.m_library_content_view);
        return swiper.requireView().findViewById(R.id.m_viewpager);
    }

    @Test
    public void signedInTheBookmarksTabListsTheAccountsBookmarksAndOpensTheIssueAtItsPage() throws Exception {
        LibraryActivity anonymous = StartedActivities.setup(LibraryActivity.class, null).get();
        // Position -1: an anonymous user has no bookmarks page.
        assertEquals(-1, ((LibraryPageAdapter) epaperPager(anonymous).getAdapter()).positionOf(LibraryPageAdapter.BOOKMARKS));

        LibraryActivity library = signInThroughTheLoginPage();
        ViewPager pager = epaperPager(library);
        LibraryPageAdapter pages = (LibraryPageAdapter) pager.getAdapter();
        pager.setCurrentItem(pages.positionOf(LibraryPageAdapter.BOOKMARKS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(library.getString(R.string.ui_tab_title_bookmarks), pages.getPageTitle(pager.getCurrentItem()));
        // The bookmarks fragment's root view is the list itself.
        ListView list = (ListView) ((BookmarksFragment) pages.fragmentAt(pager.getCurrentItem())).requireView();
        // Both of the account's bookmarks have to load before their order is checked.
        await("bookmarks", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Test Paper 2/2026, page 1", list.getAdapter().getItem(0));
        assertEquals("Test Paper 1/2026, page 2", list.getAdapter().getItem(1));

        // Position 1 is the second bookmark, page 2 of issue 1/2026.
        list.performItemClick(null, 1, 1);
        await("reader", () -> shadowOf(library).peekNextStartedActivity() != null);
        Intent reader = shadowOf(library).getNextStartedActivity();
        IssueReadingActivity activity = StartedActivities.setup(IssueReadingActivity.class, reader).get();
        // The reader started from the bookmark opens at that bookmark's page.
        assertEquals("page-1-2", activity.getPagesFragment().getCurrentPage().getPage().getGuid());
    }
}
