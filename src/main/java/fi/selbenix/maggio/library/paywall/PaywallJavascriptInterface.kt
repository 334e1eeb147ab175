/*
 * Exposes three methods that page JavaScript can call through the WebView. Each one forwards its
 * arguments unchanged to the Listener given at construction.
 */
package fi.selbenix.maggio.library.paywall

import android.webkit.JavascriptInterface

/**
 * The paywall pages' JavaScript bridge.
 */
class PaywallJavascriptInterface(private val listener: Listener) {
    /**
     * Receives the bridge calls; no value goes back to the page.
     */
    interface Listener {
        fun onSignIn(email: String, userId: String, userToken: String)
        fun onStartPurchase(productIdentifier: String)
        fun onRestorePurchases()
    }

    @JavascriptInterface
    fun signIn(email: String, userId: String, userToken: String) = listener.onSignIn(email, userId, userToken)

    @JavascriptInterface
    fun startPurchase(productIdentifier: String) = listener.onStartPurchase(productIdentifier)

    @JavascriptInterface
    fun restorePurchases() = listener.onRestorePurchases()
}
