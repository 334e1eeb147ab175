/*
 * showIfNeeded either calls the completion at once, or stores it and shows the welcome page. close
 * later dismisses the page and runs the stored completion. Every callback except UNKNOWN closes
 * the page, and a restored purchase closes it while it is shown.
 */
package fi.selbenix.maggio.library.paywall

import android.content.SharedPreferences
import android.view.ViewGroup
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks

/**
 * The first-launch welcome screen, shown once (remembered in preferences) to readers without
 * access to everything.
 */
internal class WelcomeViewPresenter(
    httpServer: NewsArticleHttpServer,
    private val htmlProvider: AssetPackHtmlProvider,
    container: ViewGroup,
    private val preferences: SharedPreferences,
    private val purchaseManager: PurchaseManager?,
    private val iapContext: PaywallIapContext,
    private val paywall: NewsPaywall,
) : PaywallPagePresenter(httpServer, container) {
    private var completion: (() -> Unit)? = null

    fun showIfNeeded(completion: () -> Unit) {
        val file = htmlProvider.welcomeScreenFile
        if (file == null || preferences.getBoolean(SHOWN_KEY, false) || paywall.hasAccessToEverything() == IssueAccess.HAS_ACCESS) {
            completion()
            return
        }
        // The flag is written before the page shows, so the screen is not shown again even if it
        // is never closed.
        preferences.edit().putBoolean(SHOWN_KEY, true).apply()
        this.completion = completion
        showPage(file)
    }

    /**
     * A restored subscription closes the welcome screen.
     */
    fun notifyOnRestoredPurchases() {
        if (isShown) close()
    }

    override fun onCallback(callback: PurchaseFlowWebViewCallbacks.Callback) {
        // The base handling is not called, so close alone both dismisses the page and runs the
        // completion.
        if (callback != PurchaseFlowWebViewCallbacks.Callback.UNKNOWN) close()
    }

    private fun close() {
        dismiss()
        completion?.invoke()
        // Cleared after the call so that a second close does not run the completion again.
        completion = null
    }

    private companion object {
        const val SHOWN_KEY = "fi.selbenix.maggio.library.paywall.welcomeScreenShown"
    }
}
