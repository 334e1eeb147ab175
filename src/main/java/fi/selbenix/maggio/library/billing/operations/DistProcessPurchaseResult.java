package fi.selbenix.maggio.library.billing.operations;

/**
 * Outcome of turning a finished purchase flow into the dist purchase JSON.
 */
public interface DistProcessPurchaseResult {
    void purchaseProcessingFailed();

    void purchaseProcessedForDist(String purchaseDetails);

    void purchaseCanceled();
}
