package fi.selbenix.maggio.library.billing.operations;

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;

/**
 * Outcome of fetching every owned purchase; exactly one method is called, on the main thread.
 */
public interface FetchAllPurchasesResult {
    void fetchFailed();

    void fetchedSuccessfully(InAppPurchaseDescriptions inAppPurchaseDescriptions);
}
