/*
 * Builds a PurchaseManager whose events go to a private adapter, which passes only restore and
 * purchase outcomes on to a PaywallIapContext. Successful restores and successful purchases share
 * one reporting path. A failed restore reports null with an error flag. Purchase failures and
 * cancellations are only logged, and all other events are ignored.
 */
package fi.selbenix.maggio.library.billing

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import java.util.ArrayList

/**
 * Makes the main screen's PurchaseManager for the news paywall: it requests no products, and its
 * restore and purchase results go to the paywall's IAP context.
 */
object PurchaseManagerProvider {

    /**
     * The manager binds the billing service at once; [onReady] runs when the service is connected.
     */
    fun productDetailManager(activity: Activity,
                             iapContext: PaywallIapContext,
                             onReady: PurchaseManager.Listener): PurchaseManager =
        PurchaseManager(activity, null, null, null, PaywallEvents(iapContext), onReady)

    private class PaywallEvents(private val iapContext: PaywallIapContext) : PurchaseManager.Events {
        private fun reportPurchases(descriptions: InAppPurchaseDescriptions) {
            // Each success is reported with the error flag set to false, even when it contains no
            // purchases.
            iapContext.restoreResultCallback(descriptions, false)
            // The waiting callback runs only when at least one subscription came back. With none,
            // the callback stays set for a later result.
            if (descriptions.subscriptions.isNotEmpty()) {
                // One-shot: whoever waits for an active subscription is told once.
                val callback = iapContext.restoredActiveSubscriptionCallback
                // The callback is cleared before it is invoked, so it cannot run twice, and any
                // new callback set from inside it is kept.
                iapContext.restoredActiveSubscriptionCallback = null
                callback?.invoke()
            }
        }

        override fun onRestoreCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) =
            reportPurchases(inAppPurchaseDescriptions)

        override fun onPurchaseCompleted(inAppPurchaseDescriptions: InAppPurchaseDescriptions) =
            reportPurchases(inAppPurchaseDescriptions)

        // Null descriptions together with true tell the context that the restore failed.
        override fun onRestoreFailed() = iapContext.restoreResultCallback(null, true)

        override fun onPurchaseFailed() = Log.warn("Paywall purchase failed.")
        override fun onPurchaseCanceled() = Log.debug("Paywall purchase canceled.")
        override fun onStartPurchaseFailed() = Log.warn("Paywall purchase could not start.")

        // The paywall has no use for product list, distribution or consume events.
        override fun onSingleProductsUpdating() {}
        override fun onSingleProductsFailed() {}
        override fun onSingleProductsReceived(products: List<InAppBillingProduct>) {}
        override fun onSubscriptionProductsUpdating() {}
        override fun onSubscriptionProducts(products: ArrayList<InAppBillingProduct>) {}
        override fun onSubscriptionProductsFailed() {}
        override fun onRestoreStarted() {}
        override fun onDistRestoreStarted() {}
        override fun onDistRestoreFailed() {}
        override fun onDistRestore(purchaseInfo: String) {}
        override fun onStartPurchase(product: InAppBillingProduct) {}
        override fun onPurchaseStarted() {}
        override fun onPurchaseProcessingFailed() {}
        override fun onPurchaseProcessedForDist(purchaseInfo: String) {}
        override fun onConsumePurchaseStarted() {}
        override fun onConsumePurchaseCompleted(success: Boolean) {}
    }
}
