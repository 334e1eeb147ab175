/*
 * Shows paywall meter or paywall HTML in a transparent MRAID web view laid over an article's web
 * view, and moves the article down to make room for the meter strip. adjustViewsForPaywall is the
 * entry point: it asks PaywallInfoProvider for the article's paywall view model and, based on its
 * state, sets the article's top margin and then either removes the overlay or creates or reuses
 * one and loads the overlay file. An existing overlay is found by scanning the container's
 * children for a tagged wrapper. viewModels remembers what each wrapper last loaded, which lets
 * unchanged reloads be skipped and lets callbacks find the current article. URLs intercepted from
 * the overlay are routed to the Listener or to a metered-access request.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.FrameLayout

import fi.kymensanomat.android.R
import fi.selbenix.ads.KeyValueStore
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.ExecutorPool
import fi.selbenix.maggio.library.NativeRequestQueueProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.event.WebViewHttpEventProcessor
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.PaywallInfoProvider
import fi.selbenix.maggio.library.paywall.PaywallHtmlContext
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PaywallJavascriptInterface
import fi.selbenix.maggio.library.util.UIUtils

import java.io.File

internal class PaywallMeterOverlay(
    private val context: Context,
    private val globalKeyValueStore: KeyValueStore,
    private val paywallInfoProvider: PaywallInfoProvider,
    private val listener: Listener,
    private val iapContext: PaywallIapContext,
    private val accessInformationProvider: () -> String?,
) : PaywallJavascriptInterface.Listener {
    /**
     * Entries are added when an overlay file is loaded and removed along with the overlay.
     * Callbacks read the article from here at event time instead of capturing it, so they see the
     * latest article for that wrapper.
     */
    private val viewModels = mutableMapOf<MraidWebViewWrapper, Pair<ViewModel, NewsArticle>>()
    private val webViewHttpEventProcessor = WebViewHttpEventProcessor()
    /**
     * When set, overlays are served with a base URL on this local server, so relative asset URLs
     * resolve under the article's path. When null, the file is loaded directly by file URI.
     */
    var httpServer: NewsArticleHttpServer? = null

    interface Listener {
        fun onPaywallMeterSignIn()
        fun onPaywallMeterSubscribe()
    }

    /**
     * Construction throws if no user profile can be created.
     */
    private val userProfile = UserProfile.newInstance(context) ?: throw Exception("no userprofile")

    private val nativeRequestQueue = NativeRequestQueueProvider.nativeRequestQueue
    private var fsExecutor = ExecutorPool.fsExecutor
    private var uiExecutor = ExecutorPool.uiExecutor

    /**
     * The top margin is the action bar height plus the meter strip height; for example, 56px and
     * 40px give 96px. The web view's params must be FrameLayout params, or the cast throws.
     * Assigning the params back is what makes the view re-layout.
     */
    private fun addMarginForMeterStrip(webView: WebView) {
        (webView.layoutParams as FrameLayout.LayoutParams).apply {
            val paywallMeterStripHeight =
                context.resources.getDimensionPixelSize(R.dimen.m_paywall_meter_strip_height)
            topMargin = UIUtils.actionBarHeight(context) + paywallMeterStripHeight
            webView.layoutParams = this
        }
    }

    /**
     * Fills the parent and uses a transparent background so the article shows through. The web
     * view is tagged with its wrapper so existingOverlay can find it later.
     */
    private fun addPaywallWebView(parent: ViewGroup): MraidWebViewWrapper = MraidWebViewWrapper(
        context, globalKeyValueStore, nativeRequestQueue,
    ).also { wrapper ->
        wrapper.webView.apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.TRANSPARENT)
            tag = wrapper
        }.also(parent::addView)
    }

    /**
     * Runs whenever a different article or view model is loaded into the wrapper, replacing the
     * listener each time. The new listener captures this call's viewModel, which onWebViewLoaded
     * uses for the free stories count.
     */
    @SuppressLint("AddJavascriptInterface")
    private fun configureWrapperForArticle(viewModel: ViewModel, wrapper: MraidWebViewWrapper) {
        wrapper.webView.addJavascriptInterface(
            PaywallJavascriptInterface(this), "RichieAndroidPaywallJSI"
        )
        wrapper.listener = object : MraidWebViewWrapper.Listener {
            override fun onEventReceived(
                eventName: String?,
                eventParameters: String?,
            ) {
                // Events that arrive after the overlay was removed find no entry and are ignored.
                viewModels[wrapper]?.second?.let { article ->
                    webViewHttpEventProcessor.processEvent(
                        eventName, eventParameters, article
                    )
                }
            }

            // Every URL is reported as handled, so the web view never navigates by itself. Only
            // the sign-in, permission and subscribe callbacks trigger an action.
            override fun contentInterceptedByClient(url: String): Boolean {
                when (PurchaseFlowWebViewCallbacks.onCallback(url)) {
                    PurchaseFlowWebViewCallbacks.Callback.SIGN_IN -> {
                        listener.onPaywallMeterSignIn()
                        return true
                    }

                    PurchaseFlowWebViewCallbacks.Callback.ASK_PERMISSION -> {
                        handlePaywallPermissionClick(wrapper)
                        return true
                    }

                    PurchaseFlowWebViewCallbacks.Callback.SUBSCRIBE -> {
                        listener.onPaywallMeterSubscribe()
                        return true
                    }

                    else -> {
                        // Nothing to do
                    }
                }

                return true
            }

            override fun onOpenSignIn() {
                listener.onPaywallMeterSignIn()
            }

            override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) = Unit

            // Each time the page finishes loading, it receives the free stories count, all
            // products (an empty list when entitlements are not configured), the access
            // information and the user profile.
            override fun onWebViewLoaded(firstLoad: Boolean) {
                val freeStoriesLeft = viewModel.freeStoriesLeft
                val products = iapVerifyEntitlementsProvider?.allProducts ?: emptyList()

                PaywallHtmlContext.updateContext(
                    wrapper, freeStoriesLeft, products, accessInformationProvider, userProfile,
                    false, iapContext,
                )
            }

            override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) = Unit
            override fun onHideCustomView() = Unit
            override fun onLinkClicked(url: String?) = Unit
            override fun shouldInterceptRequest(webView: WebView, url: String): WebResourceResponse? = null
            override fun skipOverrideUrlLoading(webView: View, url: String): Boolean = false
            override fun onProgressChanged(webView: WebView, newProgress: Int) = Unit
            override fun onClose() = Unit
            override fun onConsoleMessage(message: String?) = Unit
            override fun onSetSwipingEnabled(enabled: Boolean) = Unit
            override fun onSetConsent(consentJson: String) = Unit
        }
    }

    /**
     * Returns the first child tagged with a wrapper, or null when the container has none. This is
     * why a container gets a new overlay only when it has none.
     */
    private fun existingOverlay(parent: ViewGroup): MraidWebViewWrapper? {
        for (i in 0 until parent.childCount) {
            parent.getChildAt(i).tag?.let { tag ->
                if (tag is MraidWebViewWrapper) {
                    return tag
                }
            }
        }

        return null
    }

    /**
     * Asks for metered access to the article currently mapped to this wrapper. Nothing happens
     * once the wrapper is no longer tracked.
     */
    private fun handlePaywallPermissionClick(wrapper: MraidWebViewWrapper) {
        viewModels[wrapper]?.second?.let { article ->
            paywallInfoProvider.requestMeteredAccessToArticle(article)
        }
    }

    /**
     * Detaches the web view, drops its mapping and disposes the wrapper. Returns null and does
     * nothing when there is no overlay.
     */
    private fun removeOverlay(parent: ViewGroup) = existingOverlay(parent)?.let { wrapper ->
        parent.removeView(wrapper.webView)
        viewModels.remove(wrapper)
        wrapper.dispose()
    }

    /**
     * Sets the margin back to the action bar height alone, undoing addMarginForMeterStrip.
     */
    private fun resetMarginForMeterStrip(webView: WebView) {
        (webView.layoutParams as FrameLayout.LayoutParams).apply {
            topMargin = UIUtils.actionBarHeight(context)
            webView.layoutParams = this
        }
    }

    /**
     * A null file leaves any existing overlay as it is.
     */
    private fun setOverlayWithFile(
        overlayFile: File?,
        article: NewsArticle,
        viewModel: ViewModel,
        parent: ViewGroup,
    ) {
        overlayFile?.let { file ->
            val wrapper = existingOverlay(parent) ?: addPaywallWebView(parent)

            val previousViewModel = viewModels[wrapper]?.first

            val previousArticle = viewModels[wrapper]?.second

            // Reloads only when the article uuid or the view model (compared with equals) has
            // changed, so repeated calls with the same state do not reload the page.
            if (article.uuid() != previousArticle?.uuid() || previousViewModel != viewModel) {
                viewModels[wrapper] = viewModel to article
                configureWrapperForArticle(viewModel, wrapper)

                val server =
                    httpServer

                if (server != null) {
                    val baseUrl =
                        "http://localhost:${server.listeningPort}/${article.uuid()}/app-assets/"
                    // Read the overlay off the UI thread, then load it with the article's asset path as base
                    fsExecutor.execute {
                        val html = file.readText()
                        // WebView must be used on the UI thread, hence the hop back after the file
                        // read.
                        uiExecutor.execute {
                            wrapper.webView.loadDataWithBaseURL(
                                baseUrl,
                                html,
                                "text/html; charset=UTF-8",
                                "UTF-8",
                                null,
                            )
                        }
                    }
                } else {
                    // Without a server, relative URLs in the overlay resolve against the file's
                    // own directory.
                    val fileString = Uri.fromFile(file).toString()
                    wrapper.webView.loadUrl(fileString)
                }
            }
        }
    }

    /**
     * NONE resets the margin and removes the overlay. METER_STRIP and PAYWALL keep the strip
     * margin but remove the overlay. The two overlay states keep the margin and load their own
     * file into the overlay.
     */
    fun adjustViewsForPaywall(containerView: ViewGroup, webView: WebView, article: NewsArticle) {
        val viewModel = paywallInfoProvider.paywallViewModel(article)

        when (viewModel.state) {
            ViewModel.State.NONE -> {
                resetMarginForMeterStrip(webView)
                removeOverlay(containerView)
            }

            ViewModel.State.METER_STRIP -> {
                addMarginForMeterStrip(webView)
                removeOverlay(containerView)
            }

            ViewModel.State.METER_OVERLAY -> {
                addMarginForMeterStrip(webView)
                setOverlayWithFile(viewModel.meterOverlayFile, article, viewModel, containerView)
            }

            ViewModel.State.PAYWALL_OVERLAY -> {
                addMarginForMeterStrip(webView)
                setOverlayWithFile(viewModel.paywallOverlayFile, article, viewModel, containerView)
            }

            ViewModel.State.PAYWALL -> {
                addMarginForMeterStrip(webView)
                removeOverlay(containerView)
            }
        }
    }

    /**
     * Resolved once, at construction. It is null when the entitlements holder is not configured.
     */
    private val iapVerifyEntitlementsProvider =
        if (IapVerifyEntitlementsProviderHolder.isConfigured) {
            IapVerifyEntitlementsProviderHolder.iapVerifyEntitlementsProvider
        } else {
            null
        }

    override fun onSignIn(email: String, userId: String, userToken: String) = Unit

    override fun onStartPurchase(productIdentifier: String) = Unit

    override fun onRestorePurchases() = Unit
}
