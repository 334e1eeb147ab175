/*
 * Drives the article screen end to end: a host activity starts it for the first article of the
 * stub server's feed, the test builds the started intent into a real activity, then waits for its
 * WebView to receive the article HTML. The base URL must be a per-article app-assets path, and the
 * image must exist in the factory's article directory and answer 200 over HTTP from that base URL.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.entitlements.EntitlementsSource;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener;

/** Tapping an article opens the article screen with its HTML, its assets served by the local server. */
@RunWith(RobolectricTestRunner.class)
public class NewsArticleActivityTest {
    /**
     * Entitlements stub that denies every issue and everything, reports no entitlement source and
     * ignores listeners, so the article opens without any subscription access.
     */
    private static final IssueAccessInformationProvider UNPAID = new IssueAccessInformationProvider() {
        @Override
        public IssueAccess accessToIssue(CatalogEntry issue) {
            return IssueAccess.NO_ACCESS;
        }

        @Override
        public IssueAccess accessToEverything() {
            return IssueAccess.NO_ACCESS;
        }

        @Override
        public EntitlementsSource getIdentifier() {
            return EntitlementsSource.NONE;
        }

        @Override
        public void addAccessInformationUpdatesListener(Listener listener) {
        }
    };

    @Test
    public void articleOpensWithHtmlAndLocallyServedAssets() throws Exception {
        StubServer server = StubServer.get();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserProfile userProfile = UserProfile.newInstance(host);
        // The factory goes into the shared holder before the article screen starts, and is kept so
        // the test can later look up the article's directory on disk.
        NewsFeedProviderFactory factory = new NewsFeedProviderFactory(host, userProfile, () -> null, null);
        NewsFeedProviderFactoryHolder.INSTANCE.setFactory(factory);
        NewsFeed feed = NewsFeedParser.INSTANCE.parseNewsFeed(
            new String(Files.readAllBytes(server.dataDir("news/feed.json").toPath()), StandardCharsets.UTF_8));
        NewsArticle article = feed.getArticles()[0];

        // In Robolectric startActivity only records the intent on the host; it must return true,
        // and the intent is then read back and built into an activity by hand.
        assertTrue(NewsArticleActivity.Companion.startActivity(host, new NewsAccess(true, new String[0], UNPAID, null), userProfile,
            null, null, new LocaleContext(host, Locale.US), null, PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
            article, null, "news", null));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(NewsArticleActivity.class.getName(), started.getComponent().getClassName());

        NewsArticleActivity activity = Robolectric.buildActivity(NewsArticleActivity.class, started).setup().get();
        ShadowWebView shadow = shadowOf(findWebView(activity));
        // Loading is asynchronous, so NewsTestSupport.await polls for the last loadDataWithBaseURL
        // call while draining the main looper, failing after 15 seconds.
        NewsTestSupport.await(() -> shadow.getLastLoadDataWithBaseURL() != null);

        ShadowWebView.LoadDataWithBaseURL loaded = shadow.getLastLoadDataWithBaseURL();
        assertTrue(loaded.data.contains("Harbour dredging starts in Kotka"));
        assertTrue(loaded.baseUrl.endsWith("/" + article.uuid() + "/app-assets/"));
        assertTrue(new File(factory.articleDirectory(article), "harbour-map.png").isFile());

        // Fetching the image through the base URL checks that the local server answers for this
        // article, not just that the file was written.
        HttpURLConnection asset = (HttpURLConnection) new URL(loaded.baseUrl + "harbour-map.png").openConnection();
        assertEquals(200, asset.getResponseCode());
        asset.disconnect();
    }

    private static WebView findWebView(Activity activity) {
        // Relies on the layout: the WebView is the first child of the first child of the content
        // root, and a layout change here makes the casts fail.
        android.view.View content = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebView webView = (WebView) ((android.view.ViewGroup) content).getChildAt(0);
        assertNotNull(webView);
        return webView;
    }
}
