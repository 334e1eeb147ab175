/*
 * Shows one tab's web page in a WebView wrapper. The companion factory stores the URL, the
 * position and optional extras in the argument Bundle. onCreate reads the URL and position back,
 * and onCreateView builds the wrapper, routes link taps and loads the URL. The wrapper stays in a
 * field so that resetScroll can scroll it and onDestroy can dispose of it.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import fi.selbenix.ads.WebViewWrapper
import fi.selbenix.ads.WebViewWrapperFactory
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsLinkTapHandler
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import android.view.View

class WebFragment : Fragment(), TabConfigEquality, ScrollableFragment {
    private object Key {
        const val CONTENT_URL = "contenturl"
        const val POSITION = "position"
        const val NAVIGATION_SOURCE = "navigationsource"
        const val UPDATE_FRONT_TAB = "updatefronttab"
    }

    private var contentUrl: String? = null
    override var position: Int = 0
        private set
    private var webViewWrapper: WebViewWrapper? = null
    private val linkTapHandler: ProviderSingleWrapper<Optional<NewsLinkTapHandler>> = Provider.INSTANCE.linkTapHandler

    /**
     * Only the URL is compared, so two tabs with the same URL but different positions match, and a
     * null URL matches a configuration whose URL is also null.
     */
    override fun matches(tabConfiguration: TabConfiguration) = this.contentUrl == tabConfiguration.contentUrl

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            this.contentUrl = it.getString(Key.CONTENT_URL)
            this.position = it.getInt(Key.POSITION)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // A fragment that is not attached to an activity gets no view.
        val activity = activity ?: return null

        val webViewWrapper = WebViewWrapperFactory.webViewWrapper(activity,
            null,
            true)

        webViewWrapper.view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returns true only when a handler is present and opens the URL itself. Otherwise
                // the WebView loads the link. The whole argument Bundle is passed along, so the
                // navigation source and front-tab flag reach the handler.
                return linkTapHandler.get()?.value?.conditionallyOpenArticleForURL(url, arguments) == true
            }
        }

        webViewWrapper.view.settings.setSupportMultipleWindows(true)
        webViewWrapper.view.settings.domStorageEnabled = true
        webViewWrapper.view.webChromeClient = WebChromeClientImpl(activity)

        // Without a URL argument the view stays blank.
        this.contentUrl?.let { contentUrl -> webViewWrapper.loadUrl(contentUrl) }

        // onCreateView can run again for the same fragment instance, so any earlier wrapper is
        // disposed of before it is replaced.
        this.webViewWrapper?.dispose()
        this.webViewWrapper = webViewWrapper
        return webViewWrapper.view
    }

    override fun onDestroy() {
        super.onDestroy()
        webViewWrapper?.dispose()
        webViewWrapper = null
    }

    override fun resetScroll() {
        webViewWrapper?.view?.scrollTo(0, 0)
    }

    companion object {
        fun createWebFragment(
            contentUrl: String,
            position: Int,
            source: PageViewEventListener.PageViewEventNavigationSource?,
            updateFrontTab: Boolean?,
        ): WebFragment {
            val args = Bundle()
            args.putString(Key.CONTENT_URL, contentUrl)
            args.putInt(Key.POSITION, position)

            // Absent extras leave their keys out of the Bundle entirely.
            source?.let {
                args.putSerializable(Key.NAVIGATION_SOURCE, source)
            }

            if (updateFrontTab != null) {
                args.putBoolean(Key.UPDATE_FRONT_TAB, updateFrontTab)
            }

            val webFragment = WebFragment()
            webFragment.arguments = args
            return webFragment
        }
    }
}
