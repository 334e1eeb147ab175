/*
 * Exercises NewsFeedProvider against the stub server: every provider comes from one helper that
 * records each feed it publishes, and tests wait for that list to grow. A provider on an existing
 * cache file publishes the cached feed without update() being called, which lets the tests check
 * reuse after a fresh download, after a failing URL, and nothing at all with an empty cache.
 * Search feeds use the same provider with URLs built from a query template.
 */
package fi.selbenix.maggio.library.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.maggio.library.news.banner.NewsBannerAd;

/** The news feed: download, parse, cache with ETag, conditional reload, offline cache. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedProviderTest {
    private StubServer server;
    private Context context;
    private URLDownloadQueue queue;

    @Before
    public void setUp() throws Exception {
        server = StubServer.get();
        context = RuntimeEnvironment.getApplication();
        // One download queue is shared by all providers of a test.
        queue = new URLDownloadQueue("news-test", context);
    }

    private NewsFeedProvider provider(String url, File cache, List<NewsFeed> updates) {
        NewsFeedProvider provider = new NewsFeedProvider(url, "news", cache, queue, null, null, null);
        // Every published feed is appended to the given list, so its size counts publications.
        provider.addListener((u, feed) -> updates.add(feed));
        return provider;
    }

    @Test
    public void downloadsParsesAndReloadsConditionally() throws Exception {
        File cache = new File(context.getCacheDir(), "feed-a");
        List<NewsFeed> updates = new ArrayList<>();
        NewsFeedProvider provider = provider(server.url("/news/feed.json"), cache, updates);
        provider.update();
        NewsTestSupport.await(() -> updates.size() == 1);

        NewsFeed feed = updates.get(0);
        assertEquals("Uutiset", feed.getTitle());
        assertEquals(3, feed.getArticles().length);
        assertEquals(1, feed.getBannerAds().length);
        NewsArticle first = feed.getArticles()[0];
        assertEquals("a-1001", first.publisherId);
        assertNotNull(first.date);
        assertTrue(first.getContentHTMLDocument().contains("Harbour dredging"));
        assertEquals(NewsArticle.MeteredPaywallAccess.NO_ACCESS, feed.getArticles()[2].getMeteredPaywallAccess());
        // Items mix articles and banner ads; the second item is the feed's one banner ad.
        assertTrue(feed.getItems()[1] instanceof NewsBannerAd);
        assertNotNull(feed.getContentFilePath());

        // A second provider on the same cache starts from the cached feed and asks with its ETag.
        List<NewsFeed> again = new ArrayList<>();
        NewsFeedProvider reloaded = provider(server.url("/news/feed.json"), cache, again);
        // Published once from the cache written by the first provider, before any update() call.
        NewsTestSupport.await(() -> again.size() == 1);
        // Counting requests before the update shows the reload really went to the server rather
        // than only replaying the cache.
        int requests = server.requests().size();
        reloaded.update();
        NewsTestSupport.await(() -> again.size() == 2);
        assertEquals(3, again.get(1).getArticles().length);
        assertTrue(server.requests().size() > requests);
    }

    @Test
    public void failedDownloadShowsCachedFeedOnly() throws Exception {
        File cache = new File(context.getCacheDir(), "feed-b");
        List<NewsFeed> updates = new ArrayList<>();
        provider(server.url("/news/feed.json"), cache, updates).update();
        NewsTestSupport.await(() -> updates.size() == 1);

        // The same cache behind a URL that fails: only the cached feed is published.
        List<NewsFeed> offline = new ArrayList<>();
        NewsFeedProvider provider = provider(server.url("/news/missing.json"), cache, offline);
        NewsTestSupport.await(() -> offline.size() == 1);
        provider.update();
        // The failing download still leads to a second publication, which must carry the cached
        // three articles and title.
        NewsTestSupport.await(() -> offline.size() == 2);
        assertEquals(3, offline.get(1).getArticles().length);
        assertEquals("Uutiset", offline.get(1).getTitle());

        List<NewsFeed> missing = new ArrayList<>();
        // A fresh cache file with a failing URL, so there is nothing to publish.
        NewsFeedProvider none = provider(server.url("/news/missing.json"), new File(context.getCacheDir(), "feed-c"), missing);
        none.update();
        // With nothing expected to arrive there is no condition to wait for, so a fixed pause
        // gives the failed download time to finish.
        Thread.sleep(1500);
        NewsTestSupport.await(() -> true);
        assertTrue(missing.isEmpty());
        // No successful update is recorded when the only download failed.
        assertNull(none.getLastSuccessfulUpdate());
    }

    @Test
    public void searchFindsMatchingArticlesAndEmptyQueryNone() throws Exception {
        SearchFeedURLProvider urls = new SearchFeedURLProvider(server.url("/news/search?q={query}"));
        // A query of only spaces gives no URL at all.
        assertNull(urls.getUrl("   "));

        List<NewsFeed> results = new ArrayList<>();
        // The query replaces {query} in the template; the stub answers harbour KOTKA with one
        // article.
        provider(urls.getUrl("harbour KOTKA"), new File(context.getCacheDir(), "search-a"), results).update();
        NewsTestSupport.await(() -> results.size() == 1);
        assertEquals(1, results.get(0).getArticles().length);
        assertEquals("a-1001", results.get(0).getArticles()[0].publisherId);

        List<NewsFeed> nothing = new ArrayList<>();
        provider(urls.getUrl("volcano"), new File(context.getCacheDir(), "search-b"), nothing).update();
        NewsTestSupport.await(() -> nothing.size() == 1);
        // A query with no hits still publishes a feed, with zero articles, rather than nothing.
        assertEquals(0, nothing.get(0).getArticles().length);
    }
}
