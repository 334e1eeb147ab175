/*
 * Answers a page's new-window request by giving WebView a fresh WebView to act as the new window.
 * That WebView's client catches its first navigation, passes the URL to openExternally and then
 * disposes of itself. openExternally fires an ACTION_VIEW intent only when some activity can take
 * it.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Opens a page's new-window requests (target=_blank, window.open) in the browser: a throw-away
 * WebView takes the request and hands its first URL to an ACTION_VIEW intent.
 */
class WebChromeClientImpl(private val activity: Activity) : WebChromeClient() {
    override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
        val newWebView = WebView(activity)
        newWebView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                openExternally(request.url)
                // The destroy is posted to the main looper instead of being called inline, so the
                // WebView is not torn down while it is still inside its own callback.
                Handler(Looper.getMainLooper()).post { view.destroy() }
                return true
            }

            // Older platform versions call only this String overload, so it mirrors the
            // request-based one.
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                openExternally(Uri.parse(url))
                Handler(Looper.getMainLooper()).post { view.destroy() }
                return true
            }
        }
        // When the message carries no WebViewTransport, the unused WebView is destroyed, and false
        // tells WebView that no window was created.
        val transport = resultMsg.obj as? WebView.WebViewTransport ?: run {
            newWebView.destroy()
            return false
        }
        transport.webView = newWebView
        // Sending the message hands the new WebView back to WebView, which loads the requested URL
        // into it and so reaches shouldOverrideUrlLoading above.
        resultMsg.sendToTarget()
        return true
    }

    private fun openExternally(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // When no app can view the URI, the request is dropped instead of throwing
        // ActivityNotFoundException.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        }
    }
}
