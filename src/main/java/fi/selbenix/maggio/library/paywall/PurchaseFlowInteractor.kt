package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks

/**
 * Acts on a purchase flow page's callbacks: closes the page on skip/return and on subscribe when
 * no purchase can start (billing answers unpaid, so nothing is bought here).
 */
internal class PurchaseFlowInteractor(
    private val presenter: PurchaseFlowViewPresenter,
    private val purchaseManager: PurchaseManager?,
    private val iapContext: PaywallIapContext,
    private val onSignIn: (() -> Unit)?,
) : PurchaseFlowViewPresenter.Listener {
    override fun onPurchaseFlowCallback(presenter: PurchaseFlowViewPresenter, callback: PurchaseFlowWebViewCallbacks.Callback) {
        when (callback) {
            PurchaseFlowWebViewCallbacks.Callback.SIGN_IN -> onSignIn?.invoke()
            PurchaseFlowWebViewCallbacks.Callback.SUBSCRIBE ->
                if (purchaseManager == null || !iapContext.canStartPurchase()) presenter.dismiss()
            else -> Unit
        }
    }
}
