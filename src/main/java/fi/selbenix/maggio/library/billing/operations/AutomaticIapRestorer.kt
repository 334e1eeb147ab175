package fi.selbenix.maggio.library.billing.operations

import android.content.Context

import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder

class AutomaticIapRestorer(private val isIapEnabled: Boolean, private val context: Context) {
    /**
     * The paywall is read once, at construction, so a paywall set in the holder later is not seen
     * by this instance.
     */
    private val newsPaywall: NewsPaywall? = NewsPaywallHolder.paywall

    var restoringPaywallPurchasesAutomatically = false
    private var billingServiceConnector: BillingServiceConnector? = null

    private fun unbindBillingServiceConnector() {
        billingServiceConnector?.unbind(context)
        billingServiceConnector = null
    }

    /**
     * Releases the internal billing service connection.
     */
    fun invalidate() {
        unbindBillingServiceConnector()
    }

    /**
     * Initializes and starts session for automatic restoration of Maggio purchases.
     * Ensures that automatic restoration process is performed only once per application session.
     *
     * @param callback   A callback function which is called when the operation finishes.
     *                   It is called immediately with null if no restoration is performed.
     */
    fun restoreMaggioPurchases(callback: (String?) -> Unit) {
        if (!isIapEnabled || automaticMaggioPurchasesRestorePerformed) {
            callback.invoke(null)
        } else {
            // The flag is set before binding, so a failed or refused bind is not retried in this
            // process.
            automaticMaggioPurchasesRestorePerformed = true

            billingServiceConnector = BillingServiceConnector {
                billingServiceConnector?.restorePurchasesForDist(context, object : RestorePurchases.RestorePurchasesResult {
                    // The connection is released before the callback runs.
                    override fun restoredSuccessfully(purchaseInfo: String) {
                        unbindBillingServiceConnector()
                        callback.invoke(purchaseInfo)
                    }

                    override fun restoreFailed() {
                        unbindBillingServiceConnector()
                        callback.invoke(null)
                    }
                })
            }
            billingServiceConnector?.bind(context)
        }
    }

    /**
     * Restores Paywall purchases and starts automatic restoration process.
     *
     * @param purchaseManager The instance of [PurchaseManager] which will restore purchases.
     */
    fun restorePaywallPurchases(purchaseManager: PurchaseManager) {
        // Skips when a restore already ran this process, when there is no paywall, or when it
        // already grants access to everything.
        if (automaticPaywallPurchasesRestorePerformed || newsPaywall == null || newsPaywall.hasAccessToEverything() == IssueAccess.HAS_ACCESS) {
            return
        } else {
            automaticPaywallPurchasesRestorePerformed = true
            // Marks the running restore as started automatically. This class never clears it.
            restoringPaywallPurchasesAutomatically = true
            purchaseManager.restorePurchases()
        }
    }

    /**
     * These flags are shared by every instance, so each kind of restore runs at most once per
     * process, even if the restorer is recreated.
     */
    companion object {
        private var automaticMaggioPurchasesRestorePerformed = false
        private var automaticPaywallPurchasesRestorePerformed = false
    }
}
