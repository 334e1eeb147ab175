/*
 * Shows the page file given at construction. For every callback it first runs the base handling,
 * which dismisses the page on close or return-to-front-page. It then forwards the callback to the
 * listener, if one is set.
 */
package fi.selbenix.maggio.library.paywall

import android.view.ViewGroup
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import java.io.File

/**
 * Shows a purchase flow page (sign-in or issue paywall) and hands its callbacks to the listener.
 */
internal class PurchaseFlowViewPresenter(
    httpServer: NewsArticleHttpServer,
    private val htmlProvider: AssetPackHtmlProvider,
    private val pageFile: File,
    container: ViewGroup,
    private val paywall: NewsPaywall,
    private val iapContext: PaywallIapContext,
    private val accessValue: () -> String,
    private val productId: String,
) : PaywallPagePresenter(httpServer, container) {

    interface Listener {
        fun onPurchaseFlowCallback(presenter: PurchaseFlowViewPresenter, callback: PurchaseFlowWebViewCallbacks.Callback)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun show() = showPage(pageFile)

    override fun onCallback(callback: PurchaseFlowWebViewCallbacks.Callback) {
        super.onCallback(callback)
        // The listener runs after any dismissal, so on those two callbacks it already sees isShown
        // as false.
        listener?.onPurchaseFlowCallback(this, callback)
    }
}
