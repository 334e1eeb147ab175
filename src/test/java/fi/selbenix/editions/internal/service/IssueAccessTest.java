/*
 * Checks how DistEntitlementsProvider decides access to issues after a sync of the stub issues
 * JSON. The decision combines an issue's free flag with the product access the JSON supplies, and
 * a purchase refresh can grant access and change the source. Each test builds its own
 * EditionsTestSupport and syncs first. The second test counts listener updates and failures and
 * waits for them with waitFor, which pumps the main looper.
 */
package fi.selbenix.editions.internal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.editions.internal.entitlements.EntitlementsSource;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class IssueAccessTest {

    @Test
    public void accessComesFromFreeFlagAndProductAccess() throws Exception {
        final EditionsTestSupport t = new EditionsTestSupport();
        assertTrue(t.syncAndWait());
        final MaggioIssue free = t.catalog.issue(EditionsTestSupport.FREE_ISSUE);
        final MaggioIssue paid = t.catalog.issue(EditionsTestSupport.ENCRYPTED_PAID_ISSUE);
        final MaggioIssue weekly = t.catalog.issue(EditionsTestSupport.WEEKLY_ISSUE);

        // The issues JSON's product_access: testpaper closed, testweekly open.
        assertEquals(IssueAccess.HAS_ACCESS, t.entitlements.accessToIssue(free));
        assertEquals(IssueAccess.NO_ACCESS, t.entitlements.accessToIssue(paid));
        assertEquals(IssueAccess.HAS_ACCESS, t.entitlements.accessToIssue(weekly));
        assertEquals(IssueAccess.NO_ACCESS, t.entitlements.accessToEverything());
        // Access that came from the synced issues JSON is attributed to the LOGIN source.
        assertEquals(EntitlementsSource.LOGIN, t.entitlements.getIdentifier());

        // Without any product access a paid issue is undecided, a free one stays open.
        ProductAccessInformationProvider.INSTANCE.setProductAccessInformation((String) null);
        assertEquals(IssueAccess.UNKNOWN, t.entitlements.accessToIssue(paid));
        assertEquals(IssueAccess.HAS_ACCESS, t.entitlements.accessToIssue(free));
        assertEquals(EntitlementsSource.NONE, t.entitlements.getIdentifier());
    }

    @Test
    public void purchaseRefreshGrantsAccessAndBadAnswersAreReported() throws Exception {
        final EditionsTestSupport t = new EditionsTestSupport();
        assertTrue(t.syncAndWait());
        final AtomicInteger updates = new AtomicInteger();
        final AtomicInteger failures = new AtomicInteger();
        // Counts successful refreshes and failed ones; both callbacks arrive by the main looper,
        // which waitFor pumps.
        t.entitlements.addAccessInformationUpdatesListener(new IssueAccessInformationProvider.Listener() {
            @Override
            public void issueAccessInformationProviderDidUpdateAccessInformation(IssueAccessInformationProvider provider) {
                updates.incrementAndGet();
            }

            @Override
            public void issueAccessInformationUpdateDidFailWithError(IssueAccessInformationProvider provider, Exception e) {
                failures.incrementAndGet();
            }
        });

        // The product id is the paid issue's subscription product (see LibrarySyncTest), so a
        // successful refresh opens that issue and the source becomes IAP.
        t.entitlements.refreshEntitlements("{\"productId\":\"fi.kymensanomat.month\"}");
        EditionsTestSupport.waitFor(() -> updates.get() > 0);
        assertEquals(IssueAccess.HAS_ACCESS, t.entitlements.accessToIssue(t.catalog.issue(EditionsTestSupport.ENCRYPTED_PAID_ISSUE)));
        assertEquals(EntitlementsSource.IAP, t.entitlements.getIdentifier());

        // Input that isn't purchase JSON fails the refresh, and the access granted before is kept.
        t.entitlements.refreshEntitlements("not purchase details");
        EditionsTestSupport.waitFor(() -> failures.get() > 0);
        assertEquals(IssueAccess.HAS_ACCESS, t.entitlements.accessToIssue(t.catalog.issue(EditionsTestSupport.ENCRYPTED_PAID_ISSUE)));
        // An access entry with no product is rejected: updateProductAccess returns false and
        // reports through the listener, which brings the failure count to 2.
        assertEquals(false, t.entitlements.updateProductAccess("{\"product_access\":[{\"access\":true}]}", EntitlementsSource.IAP));
        assertEquals(2, failures.get());
    }
}
