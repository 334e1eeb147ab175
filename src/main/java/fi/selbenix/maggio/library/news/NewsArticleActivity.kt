/*
 * Opens one news article. The companion stores the screen's arguments in an in-memory map under an
 * integer key and puts only that key in the intent. onCreate takes the arguments out, builds the
 * web view and a local server registered for this article, and, when a paywall applies, the meter
 * overlay, the strip and an optional purchase flow. It then downloads the article's HTML assets
 * and photos one after the other before loading. adjustPaywall runs after each load and whenever
 * the paywall info changes. onDestroy disposes the purchase manager, stops the server and destroys
 * the web view.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import fi.kymensanomat.android.R
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.paywall.PaywallMeterOverlay
import fi.selbenix.maggio.library.news.paywall.PaywallMeterStripView
import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.util.UIUtils
import fi.selbenix.maggio.reader.Maggio
import java.io.File
import java.util.concurrent.Executors

/**
 * Shows one news article: its HTML (or external URL) in a web view whose base is the article's
 * app-assets folder on a local NewsArticleHttpServer, after its HTML assets are downloaded. Links
 * go to the link tap handler (article ids) or the browser. With a paywall and no full access the
 * meter overlay / strip / paywall is laid over the article, below the action bar that overlays the
 * content; the strip's button and the overlay's subscribe open the purchase flow.
 */
class NewsArticleActivity : AppCompatActivity(), PaywallMeterOverlay.Listener {

    /**
     * Holds objects that are never put in Intent extras; they exist only in this process's pending
     * map.
     */
    private class Args(
        val article: NewsArticle,
        val newsAccess: NewsAccess?,
        val userProfile: UserProfile,
        val displayConfiguration: NewsArticlesDisplayConfiguration?,
        val paywall: NewsPaywall?,
        val contentProvider: NewsArticleContentProvider?,
        val navigationSource: PageViewEventListener.PageViewEventNavigationSource,
        val groupId: String?,
        val forcedBackTitle: String?,
    )

    /**
     * Set only when onCreate found its arguments; while null, showArticle and adjustPaywall return
     * at once.
     */
    private var args: Args? = null
    private var httpServer: NewsArticleHttpServer? = null
    private var webView: WebView? = null
    private var paywallMeterOverlay: PaywallMeterOverlay? = null
    private var paywallInfoProvider: PaywallInfoProvider? = null
    private var meterStrip: PaywallMeterStripView? = null
    private var purchaseManager: PurchaseManager? = null
    private var purchaseFlow: PurchaseFlowViewPresenter? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Removing the entry makes each key usable once. A recreated activity whose key was
        // already taken, or a fresh process with an empty map, finds nothing and closes.
        val args = pending.remove(intent.getIntExtra(ARGS_KEY, -1))
        if (args == null) {
            finish()
            return
        }
        this.args = args
        (args.forcedBackTitle ?: args.groupId)?.let { title = it }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val barHeight = UIUtils.actionBarHeight(this)

        val container = FrameLayout(this)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.setSupportZoom(args.displayConfiguration?.allowWebViewUserZoom == true)
        // The web view starts one action-bar height down, because the bar overlays the content.
        container.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { topMargin = barHeight })
        setContentView(container)
        this.webView = webView

        val factory = NewsFeedProviderFactoryHolder.getFactory()
        // Without a provider factory the server gets no asset provider and the MRAID lambda yields
        // null.
        val server = NewsArticleHttpServer(
            factory?.let { it::assetProvider },
            { factory?.mraidFileProvider?.invoke() },
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor,
            0
        )
        // The article is registered before the server starts, so its files are served as soon as
        // the page asks for them.
        server.register(args.article)
        server.start()
        httpServer = server

        val base = "http://localhost:${server.listeningPort}/${args.article.uuid()}/app-assets/"
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Pages under the base stay in the web view. Other URLs go to the link tap
                // handler, and then to the browser if the handler does not open them; returning
                // true stops the web view loading them.
                if (url.startsWith(base)) return false
                if (Provider.INSTANCE.linkTapHandler.get()?.value?.conditionallyOpenArticleForURL(url, null) == true) return true
                CommonIntentLauncher.openUrlInExternalBrowser(url, this@NewsArticleActivity)
                return true
            }
        }

        val paywall = args.paywall
        // A null NewsAccess counts as no full access. Remote articles, though, also pass a null
        // paywall and get no paywall views.
        if (paywall != null && args.newsAccess?.hasFullArticleAccess() != true) {
            // One IAP context is shared by the overlay, the purchase manager and the purchase
            // flow.
            val iapContext = PaywallIapContext({ true }, { _, _ -> })
            // The info provider's callback runs adjustPaywall again, so the overlay and strip
            // follow paywall changes.
            val infoProvider = PaywallInfoProvider(paywall, ViewModelProvider(paywall, AssetPackHtmlProvider)) { adjustPaywall() }
            paywallInfoProvider = infoProvider
            paywallMeterOverlay = PaywallMeterOverlay(
                this,
                Maggio.getGlobalKeyValueStore(this),
                infoProvider,
                this,
                iapContext,
                { paywall.hasAccessToEverything().stringValue },
            ).also { it.httpServer = server }
            // The strip stays hidden until adjustPaywall finds a state and text for it.
            meterStrip = PaywallMeterStripView(this, getColor(R.color.m_paywall_meter_strip_background), getColor(R.color.m_paywall_meter_strip_text)).also {
                it.visibility = View.GONE
                it.setOnGetAccessClickListener { onPaywallMeterSubscribe() }
                container.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = barHeight })
            }
            // The purchase flow as the main screen makes it: the paywall screen, with a purchase
            // manager bound to the store, in a layer below the action bar.
            val paywallScreen = AssetPackHtmlProvider.paywallScreenFile
            // Without a paywall screen file there is no purchase flow, and subscribing just closes
            // the screen.
            if (paywallScreen != null) {
                val layer = FrameLayout(this).apply { setPadding(0, barHeight, 0, 0) }
                // addContentView stacks the layer over the whole container; its top padding keeps
                // the flow below the action bar.
                addContentView(layer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                val purchases = PurchaseManagerProvider.productDetailManager(this, iapContext) { }
                purchaseManager = purchases
                purchaseFlow = PurchaseFlowViewPresenter(
                    server, AssetPackHtmlProvider, paywallScreen, layer, paywall, iapContext,
                    { paywall.hasAccessToEverything().stringValue }, ""
                ).also { it.setListener(PurchaseFlowInteractor(it, purchases, iapContext, null)) }
            }
        }

        // Both downloads run one after the other, and loading follows the second whatever either
        // reports, so a failed download still shows the article.
        val load = { showArticle(webView, base) }
        if (factory != null && args.article.hasDownloadableAssets()) {
            factory.assetDownloader.fetchAssetsForArticle(args.article, NewsArticleAssetType.ASSETS, false) {
                factory.assetDownloader.fetchAssetsForArticle(args.article, NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML, false) { load() }
            }
        } else {
            load()
        }
    }

    private fun showArticle(webView: WebView, base: String) {
        val article = args?.article ?: return
        val html = article.getContentHTMLDocument()
        // An external URL, or missing HTML, loads the URL instead; if that is null too, the web
        // view stays empty but adjustPaywall still runs.
        if (article.shouldBeLoadedFromExternalUrl() || html == null) {
            article.contentExternalUrl?.let { webView.loadUrl(it) }
        } else {
            val css = args?.contentProvider?.cssForFullHtmlContent
            // The CSS goes in just before the first </head>; Kotlin's replaceFirst with a string
            // matches literally, and HTML without </head> is left unchanged.
            val document = if (css != null) html.replaceFirst("</head>", "<style>$css</style></head>") else html
            webView.loadDataWithBaseURL(base, document, "text/html", "UTF-8", null)
        }
        adjustPaywall()
    }

    private fun adjustPaywall() {
        val article = args?.article ?: return
        val webView = webView ?: return
        // The web view's parent is the container built in onCreate, so the overlay is laid over
        // the article within it.
        paywallMeterOverlay?.adjustViewsForPaywall(webView.parent as ViewGroup, webView, article)
        // Without an info provider or a view model the strip is left as it is.
        val viewModel = paywallInfoProvider?.paywallViewModel(article) ?: return
        meterStrip?.apply {
            // The strip is shown only when the state is not NONE and there is text to show.
            visibility = if (viewModel.state != ViewModel.State.NONE && viewModel.meterStripText != null) View.VISIBLE else View.GONE
            setText(viewModel.meterStripText)
            setGetAccessText(viewModel.meterStripGetAccessText)
        }
    }

    override fun onPaywallMeterSignIn() {
        // Signing in from the meter closes the article screen.
        finish()
    }

    override fun onPaywallMeterSubscribe() {
        // Opens the purchase flow when it was built; otherwise the screen closes.
        purchaseFlow?.show() ?: finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onDestroy() {
        // Teardown follows setup in reverse: purchase manager first, then the server the web view
        // loads from, then the web view.
        purchaseManager?.dispose(this)
        httpServer?.stop()
        webView?.destroy()
        super.onDestroy()
    }

    companion object {
        private const val ARGS_KEY = "fi.selbenix.maggio.library.news.NewsArticleActivity.args"
        /**
         * Concurrent, because start may run on any thread while onCreate removes entries on the
         * main thread.
         */
        private val pending = java.util.concurrent.ConcurrentHashMap<Int, Args>()
        private val nextKey = java.util.concurrent.atomic.AtomicInteger()

        private fun start(activity: Activity, args: Args): Boolean {
            // The first key is 1, so the -1 fallback in onCreate never matches an entry.
            val key = nextKey.incrementAndGet()
            pending[key] = args
            activity.startActivity(Intent(activity, NewsArticleActivity::class.java).putExtra(ARGS_KEY, key))
            return true
        }

        fun startActivity(
            activity: Activity,
            newsAccess: NewsAccess,
            userProfile: UserProfile,
            articlesDisplayConfiguration: NewsArticlesDisplayConfiguration?,
            adSlotIdentifier: String?,
            localeContext: LocaleContext,
            contentProvider: NewsArticleContentProvider?,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource,
            article: NewsArticle,
            paywall: NewsPaywall?,
            groupId: String?,
            forcedBackTitle: String? = null,
        ): Boolean = start(
            activity,
            Args(article, newsAccess, userProfile, articlesDisplayConfiguration, paywall, contentProvider, navigationSource, groupId, forcedBackTitle)
        )

        /**
         * Passes no NewsAccess, paywall, group or forced title, so onCreate builds no paywall
         * views and leaves the default title.
         */
        fun startActivityForRemoteArticle(
            activity: Activity,
            article: NewsArticle,
            displayConfiguration: NewsArticlesDisplayConfiguration?,
            navigationSource: PageViewEventListener.PageViewEventNavigationSource,
            isFromPush: Boolean,
            userProfile: UserProfile,
            contentProvider: NewsArticleContentProvider?,
        ): Boolean = start(
            activity,
            Args(article, null, userProfile, displayConfiguration, null, contentProvider, navigationSource, null, null)
        )
    }
}
