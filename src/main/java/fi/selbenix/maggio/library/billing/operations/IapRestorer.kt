/*
 * Runs a user-triggered purchase restore and shows a toast with the outcome. restorePurchases may
 * start two restores: one through a BillingServiceConnector that binds to the billing service and
 * restores once connected, and one through the PurchaseManager for the news paywall.
 * restoreStarted records whether either began, and if neither did, a failure toast is shown. The
 * activity is looked up once per call and serves as the context for binding, unbinding and toasts.
 */
package fi.selbenix.maggio.library.billing.operations

import android.app.Activity
import android.content.Context
import android.widget.Toast

import fi.kymensanomat.android.R
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.billing.BillingServiceConnector
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder

class IapRestorer(private val isMaggioEnabled: Boolean,
                  private val isNewsPaywallEnabled: Boolean,
                  private val purchaseManager: PurchaseManager?,
                  private val activityProvider: () -> Activity?) {

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val newsPaywall: NewsPaywall? = NewsPaywallHolder.paywall
    /**
     * Assigned only when the billing-service restore starts, before bind, because the connection
     * callback reads this field.
     */
    private lateinit var billingServiceConnector: BillingServiceConnector

    fun restorePurchases() {
        val activity = activityProvider.invoke()

        val successRestoringMessage = { context: Context ->
            Toast.makeText(
                context,
                localeContext.getString(R.string.ui_restore_successful),
                Toast.LENGTH_LONG
            ).show()
        }

        val failRestoreMessage = { context: Context ->
            Toast.makeText(
                context,
                localeContext.getString(R.string.ui_detail_error_restore),
                Toast.LENGTH_LONG
            ).show()
        }

        var restoreStarted = false
        // Without an activity the billing-service restore is skipped, since binding and toasts
        // need a context.
        if (isMaggioEnabled && activity != null) {
            // The restore runs once the service is bound; the connection is released with its result.
            billingServiceConnector = BillingServiceConnector {
                billingServiceConnector.restorePurchasesForDist(activity, object : RestorePurchases.RestorePurchasesResult {
                    override fun restoreFailed() {
                        billingServiceConnector.unbind(activity)
                        failRestoreMessage(activity)
                    }

                    override fun restoredSuccessfully(purchaseDetails: String) {
                        billingServiceConnector.unbind(activity)
                        successRestoringMessage(activity)
                    }
                })
            }
            billingServiceConnector.bind(activity)
            restoreStarted = true
        }

        if (isNewsPaywallEnabled) {
            // Nothing to restore when the paywall is missing or already grants full access
            if (newsPaywall == null || newsPaywall.hasAccessToEverything() == IssueAccess.HAS_ACCESS) {
                // Returning here also skips the failure toast below, even when the billing-service
                // restore did not start.
                return
            }
            // The paywall restore counts as started even when purchaseManager is null.
            purchaseManager?.restorePurchases()
            restoreStarted = true
        }

        if (!restoreStarted && activity != null) {
            failRestoreMessage(activity)
        }
    }
}
