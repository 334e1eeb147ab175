/*
 * Hosts at most one WebView in the container: showPage first dismisses any current view, then adds
 * a full-size WebView with JavaScript on and loads the file's HTML under a local-server base URL.
 * Links with the maggio-callback scheme are stopped before loading, parsed by
 * PurchaseFlowWebViewCallbacks and passed to onCallback, which subclasses override. The webView
 * field is the shared state: isShown reads it and dismiss clears it.
 */
package fi.selbenix.maggio.library.paywall

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import java.io.File
import java.util.UUID

/**
 * Shows one paywall HTML page full-size in a container, served with the local server's
 * app-assets base so the page finds mraid.js; maggio-callback links go to onCallback.
 */
internal open class PaywallPagePresenter(
    private val httpServer: NewsArticleHttpServer,
    private val container: ViewGroup,
) {
    private var webView: WebView? = null

    val isShown: Boolean
        get() = webView != null

    @SuppressLint("SetJavaScriptEnabled")
    fun showPage(file: File) {
        dismiss()
        val view = WebView(container.context)
        view.settings.javaScriptEnabled = true
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Other URLs return false, so the WebView loads them itself; callback links return
                // true, so no navigation happens.
                if (!url.startsWith("maggio-callback:")) return false
                onCallback(PurchaseFlowWebViewCallbacks.onCallback(url))
                return true
            }
        }
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        webView = view
        // Relative resources in the page resolve against this address on the local server's
        // listening port.
        val base = "http://localhost:${httpServer.listeningPort}/${UUID(0, 0)}/app-assets/"
        view.loadDataWithBaseURL(base, file.readText(), "text/html; charset=UTF-8", "UTF-8", null)
    }

    fun dismiss() {
        webView?.let { container.removeView(it); it.destroy() }
        webView = null
    }

    protected open fun onCallback(callback: PurchaseFlowWebViewCallbacks.Callback) {
        if (callback == PurchaseFlowWebViewCallbacks.Callback.CLOSE_VIEW ||
            callback == PurchaseFlowWebViewCallbacks.Callback.RETURN_TO_FRONT_PAGE) {
            dismiss()
        }
    }
}
