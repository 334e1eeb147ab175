/*
 * Tests NewsPaywall with a meter of two free articles, backed by the default shared preferences,
 * and an entitlements stub whose answer is the mutable access field. The first test reads articles
 * until the meter runs out; the second covers free and no_access articles and shows entitlement
 * access overriding the paywall once the field is switched.
 */
package fi.selbenix.maggio.library.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.entitlements.EntitlementsSource;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.maggio.library.news.NewsArticle;

/** The metered paywall: free, no-access and metered articles, the meter and entitled readers. */
@RunWith(RobolectricTestRunner.class)
public class NewsPaywallTest {
    /**
     * Read by the stub on every call, so assigning it mid-test changes what the paywall sees from
     * entitlements.
     */
    private IssueAccess access = IssueAccess.NO_ACCESS;
    private NewsPaywall paywall;

    private final IssueAccessInformationProvider entitlements = new IssueAccessInformationProvider() {
        @Override
        public IssueAccess accessToIssue(CatalogEntry issue) {
            return access;
        }

        @Override
        public IssueAccess accessToEverything() {
            return access;
        }

        @Override
        public EntitlementsSource getIdentifier() {
            return EntitlementsSource.NONE;
        }

        @Override
        public void addAccessInformationUpdatesListener(Listener listener) {
        }
    };

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // The 2 is the meter size: two distinct articles can be read through it, as the remaining
        // counts of 1 then 0 below show.
        paywall = new NewsPaywall(PreferenceManager.getDefaultSharedPreferences(context), entitlements, 2, null);
    }

    /**
     * metered is the raw meteredPaywallAccess text; null, metered, free and no_access are used
     * here.
     */
    private static NewsArticle article(String id, String metered) {
        NewsArticle article = new NewsArticle();
        article.id = id;
        article.meteredPaywallAccess = metered;
        return article;
    }

    @Test
    public void meterCountsArticlesUntilFull() {
        NewsArticle a = article("00000000-0000-0000-0000-000000000001", null);
        NewsArticle b = article("00000000-0000-0000-0000-000000000002", "metered");
        NewsArticle c = article("00000000-0000-0000-0000-000000000003", "metered");

        // An article with no meteredPaywallAccess value is offered through the meter like a
        // metered one.
        assertEquals(NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL, paywall.accessStateForArticle(a));
        assertTrue(paywall.requestMeteredAccessToArticle(a));
        // Asking again for the same article succeeds and takes no second slot: 2 minus 1 leaves 1.
        assertTrue(paywall.requestMeteredAccessToArticle(a));
        assertEquals(1, paywall.getNumberOfRemainingFreeArticles());
        assertEquals(NewsArticleAccessState.HAS_ACCESS, paywall.accessStateForArticle(a));

        assertTrue(paywall.requestMeteredAccessToArticle(b));
        assertEquals(0, paywall.getNumberOfRemainingFreeArticles());
        // After a and b the meter stands at 0 of 2, so a third, unread article is refused.
        assertEquals(NewsArticleAccessState.METERED_PAYWALL_FULL, paywall.accessStateForArticle(c));
        assertFalse(paywall.requestMeteredAccessToArticle(c));
        // Articles read through the meter stay readable.
        assertEquals(NewsArticleAccessState.HAS_ACCESS, paywall.accessStateForArticle(b));
    }

    @Test
    public void freeNoAccessAndEntitledReaders() {
        NewsArticle free = article("00000000-0000-0000-0000-000000000004", "free");
        NewsArticle premium = article("00000000-0000-0000-0000-000000000005", "no_access");
        assertEquals(NewsArticleAccessState.HAS_ACCESS, paywall.accessStateForArticle(free));
        assertEquals(NewsArticleAccessState.NEEDS_PREMIUM_ACCESS, paywall.accessStateForArticle(premium));
        // hasAccessThroughEntitlements answers in NewsArticleAccessState, with NO_ACCESS while the
        // stub reports no access.
        assertEquals(NewsArticleAccessState.NO_ACCESS, paywall.hasAccessThroughEntitlements(premium));

        access = IssueAccess.HAS_ACCESS;
        // With entitlements granting access, the no_access article opens.
        assertEquals(NewsArticleAccessState.HAS_ACCESS, paywall.accessStateForArticle(premium));
        assertEquals(IssueAccess.HAS_ACCESS, paywall.hasAccessToEverything());
    }
}
