/*
 * Robolectric tests for the metered paywall on the article screen; StubServer.get() runs once
 * before the class. Articles are opened through NewsArticleActivity.startActivity from a host
 * activity, and the started intent is replayed into a real NewsArticleActivity. Helpers then find
 * the article WebView, any overlay WebView beside it, and the purchase page held in the content
 * view's second child. Overlay buttons are pressed by feeding maggio-callback URLs to the WebView
 * client. Within each test the one NewsPaywall from NewsPaywallHolder counts every metered read.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.android.vending.billing.InAppBillingStandIn;

import fi.kymensanomat.android.R;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.billing.PurchaseManagerTest;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener;
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder;

/** The paywall on the article screen as the config sets it: the meter overlay, the strip once read, the paywall past the meter, the purchase flow. */
@RunWith(RobolectricTestRunner.class)
public class ArticlePaywallTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.get();
    }

    /**
     * Builds a minimal article marked for metered access. Callers give each one a distinct id, and
     * each one granted takes one from the meter.
     */
    private static NewsArticle metered(String id) {
        NewsArticle article = new NewsArticle();
        article.id = id;
        article.title = "Metered " + id;
        article.meteredPaywallAccess = "metered";
        return article;
    }

    /**
     * startActivity only records the intent on the host's shadow. getNextStartedActivity takes it
     * back, so Robolectric can build and set up the article activity with it. The assertTrue
     * requires that startActivity returned true.
     */
    private static NewsArticleActivity open(NewsArticle article, NewsPaywall paywall) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(NewsArticleActivity.Companion.startActivity(host,
            new NewsAccess(false, new String[0], MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider(), null),
            UserProfile.newInstance(host), null, null, new LocaleContext(host, Locale.US), null,
            PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT, article, paywall, "news", null));
        return Robolectric.buildActivity(NewsArticleActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * The article WebView is the first child of the content view's first child. The overlay and
     * the meter strip are its siblings in that container.
     */
    private static WebView articleView(Activity activity) {
        ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (WebView) content.getChildAt(0);
    }

    /** The overlay's page, if one is laid over the article. */
    private static WebView overlay(Activity activity) {
        WebView article = articleView(activity);
        ViewGroup container = (ViewGroup) article.getParent();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child != article && child instanceof WebView) {
                return (WebView) child;
            }
        }
        return null;
    }

    /**
     * Null when there is no overlay or nothing has been loaded into it yet. Otherwise it is the
     * HTML last loaded with a base URL, which the tests search for phrases.
     */
    private static String overlayPage(Activity activity) {
        WebView overlay = overlay(activity);
        return overlay == null || shadowOf(overlay).getLastLoadDataWithBaseURL() == null ? null : shadowOf(overlay).getLastLoadDataWithBaseURL().data;
    }

    /** The purchase flow's page, once opened over the article screen. */
    private static WebView purchasePage(Activity activity) {
        // The purchase flow's WebView is the first child of the content view's second child.
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
    }

    @Test
    public void meterOverlayCountsReadsThenThePaywallShows() throws Exception {
        // Waits until the app state is OK before reading the paywall, which then starts with three
        // free articles.
        NewsTestSupport.await(() -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        NewsPaywall paywall = NewsPaywallHolder.INSTANCE.getPaywall();
        assertEquals(3, paywall.getNumberOfRemainingFreeArticles());
        assertEquals("3 free articles left", paywall.getRemainingFreeArticlesStateText());

        // The first article of the stub server's feed file opens under the overlay that asks to
        // use a free article.
        NewsFeed feed = NewsFeedParser.INSTANCE.parseNewsFeed(new String(
            Files.readAllBytes(StubServer.get().dataDir("news/feed.json").toPath()), StandardCharsets.UTF_8));
        NewsArticleActivity first = open(feed.getArticles()[0], paywall);
        NewsTestSupport.await(() -> overlayPage(first) != null && overlayPage(first).contains("uses one of your free articles"));

        // "Read it" asks the meter: one article counted, the overlay goes, the strip's room stays above the article.
        WebView overlay = overlay(first);
        // The page's button press is simulated by handing its callback URL to the WebView client.
        shadowOf(overlay).getWebViewClient().shouldOverrideUrlLoading(overlay, "maggio-callback:///ask-permission");
        NewsTestSupport.await(() -> overlay(first) == null);
        // 3 - 1 = 2 left after this read.
        assertEquals(2, paywall.getNumberOfRemainingFreeArticles());
        assertTrue(((FrameLayout.LayoutParams) articleView(first).getLayoutParams()).topMargin > 0);

        // Two more distinct reads take the meter from 2 to 0, so the next metered article opened
        // meets the used-up paywall.
        assertTrue(paywall.requestMeteredAccessToArticle(metered("00000000-0000-0000-0000-0000000000b1")));
        assertTrue(paywall.requestMeteredAccessToArticle(metered("00000000-0000-0000-0000-0000000000b2")));
        NewsArticleActivity past = open(metered("00000000-0000-0000-0000-0000000000b3"), paywall);
        NewsTestSupport.await(() -> overlayPage(past) != null && overlayPage(past).contains("free articles are used up"));
        // The first screen keeps no overlay even though the meter has since run out.
        assertNull(overlayPage(first));

        // The paywall's subscribe opens the purchase flow over the article.
        WebView wall = overlay(past);
        shadowOf(wall).getWebViewClient().shouldOverrideUrlLoading(wall, "maggio-callback:///iap-subscribe");
        assertTrue(shadowOf(purchasePage(past)).getLastLoadDataWithBaseURL().data.contains("Subscribe to read."));
    }

    @Test
    public void meterStripUnderTheActionBarOpensThePurchaseFlowWhereNothingIsBought() throws Exception {
        NewsTestSupport.await(() -> MaggioStandalone.INSTANCE.getState() == AppState.OK);
        // Binds billing to an InAppBillingStandIn built from PurchaseManagerTest's products before
        // the purchase flow is opened.
        PurchaseManagerTest.bind(RuntimeEnvironment.getApplication(), new InAppBillingStandIn(PurchaseManagerTest.products()));
        NewsPaywall paywall = NewsPaywallHolder.INSTANCE.getPaywall();
        NewsArticle read = metered("00000000-0000-0000-0000-0000000000c1");
        // One read takes the meter from 3 to 2, so this screen shows the strip rather than the
        // overlay.
        assertTrue(paywall.requestMeteredAccessToArticle(read));
        NewsArticleActivity activity = open(read, paywall);
        ViewGroup container = (ViewGroup) articleView(activity).getParent();
        PaywallMeterStripView strip = (PaywallMeterStripView) container.getChildAt(1);
        NewsTestSupport.await(() -> strip.getVisibility() == View.VISIBLE);
        // Lets posted work and layout passes run before sizes and positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The strip with the meter's text lies right under the action bar, the article under both.
        int bar = activity.getSupportActionBar().getHeight();
        assertTrue(activity.getSupportActionBar().isShowing() && bar > 0);
        assertEquals("2 free articles left", strip.getText().toString());
        // The strip's top equals the action bar's height, and the article's top margin equals the
        // strip's bottom, so the three do not overlap.
        assertEquals(bar, strip.getTop());
        assertEquals(strip.getBottom(), ((FrameLayout.LayoutParams) articleView(activity).getLayoutParams()).topMargin);

        // Get access opens the purchase flow's page; its subscribe buys nothing from the unpaid store.
        assertNull(purchasePage(activity));
        // Before this click there is no purchase page; the strip's button opens it.
        strip.findViewById(R.id.m_paywall_meter_strip_button).performClick();
        WebView page = purchasePage(activity);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Subscribe to read."));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "maggio-callback:///iap-subscribe");
        shadowOf(Looper.getMainLooper()).idle();
        // After subscribe there is still no full access, the meter stays at 2, and the article
        // screen stays open.
        assertNotEquals(IssueAccess.HAS_ACCESS, paywall.hasAccessToEverything());
        assertEquals(2, paywall.getNumberOfRemainingFreeArticles());
        assertFalse(activity.isFinishing());
    }
}
