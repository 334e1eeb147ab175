/*
 * Shows an editable feed group's picked feeds in the classic single-column news list.
 * onViewCreated creates LocalNewsFeeds and shows the refresh indicator; once the picked tabs are
 * known, the first tab's news config and its list display config build the access rules, layouter
 * and adapter. Each feed update ends the refresh, fills the adapter, or shows the failure text
 * when nothing is on screen yet. Tapping an article opens its browser URL if it has one, else the
 * article screen. onDestroyView stops listening to the providers.
 */
package fi.selbenix.maggio.library.localnews

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.kymensanomat.android.R
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.googleads.GoogleAdViewProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleActivity
import fi.selbenix.maggio.library.news.NewsFeedFrontImageLoaderFactory
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsListAdapter
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.layouts.NewsListLayoutManager
import fi.selbenix.maggio.library.news.layouts.NewsListSingleColumnLayouter
import fi.selbenix.maggio.library.news.layouts.NewsListSpacingItemDecoration
import fi.selbenix.maggio.library.news.styles.NewsListCellStyleFactory
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder

/**
 * An editable feed tab shown as the classic news list (no layout spec): the picked feeds in one
 * list; pull to refresh reloads them; a tap opens the article (or its browser URL).
 */
class LocalNewsFragment : Fragment() {
    private var feeds: LocalNewsFeeds? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.m_fragment_news_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an activity, a user profile or a group name the view stays empty and no feeds
        // load.
        val activity = activity ?: return
        val userProfile = UserProfile.newInstance(activity) ?: return
        val groupName = arguments?.getString(GROUP_NAME_KEY) ?: return
        val list = view.findViewById<RecyclerView>(R.id.m_news_list)!!
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.m_news_list_refresh_container)!!
        val failed = view.findViewById<TextView>(R.id.m_news_loading_failed)!!
        // Null until the tabs are known; both the update callback and the tab callback share this
        // variable.
        var adapter: NewsListAdapter? = null

        val feeds = LocalNewsFeeds(activity, userProfile, groupName) { feed ->
            refresh.isRefreshing = false
            // The failure text shows only when the update failed and no earlier feed is in the
            // adapter; a failed refresh keeps the old list visible.
            failed.visibility = if (feed == null && adapter?.newsFeed == null) View.VISIBLE else View.INVISIBLE
            if (feed != null) adapter?.setContentWithResponse(feed)
        }
        this.feeds = feeds
        view.findViewById<View>(R.id.m_local_news_pick_feeds).setOnClickListener { feeds.showPicker(activity) }
        refresh.setOnRefreshListener { feeds.refresh() }
        // Shown from the start, before the first update arrives.
        refresh.isRefreshing = true
        feeds.start { tabs ->
            val config = tabs.firstOrNull()?.newsFeedConfig ?: return@start
            // The list needs the first tab's display config; without it no adapter is made and
            // updates only change the refresh and failure views.
            val displayConfiguration = config.listConfiguration?.listDisplayConfig ?: return@start
            val access = NewsAccess(
                config.freeFullArticleAccess,
                userProfile.appConfig?.allAccessEntitlementProductTags ?: arrayOf(),
                MultiEntitlementsProviderHolder.getMultiEntitlementsProvider(),
                config.accessEntitlementsList
            )
            // The width lambda gives the list's width at the time it is called, not at
            // construction.
            val layouter = NewsListSingleColumnLayouter(activity, { list.width }, displayConfiguration)
            // No provider factory means no image store, so no adapter is set.
            val imagesStore = NewsFeedProviderFactoryHolder.getFactory()?.frontImagesStore ?: return@start
            val newsAdapter = NewsListAdapter(
                activity,
                NewsListCellStyleFactory(displayConfiguration),
                { article ->
                    val browserUrl = article.externalBrowserUrl
                    // An article with an external browser URL opens in the browser instead of the
                    // article screen.
                    if (browserUrl != null) {
                        CommonIntentLauncher.openUrlInExternalBrowser(browserUrl.toString(), activity)
                    } else {
                        NewsArticleActivity.startActivity(
                            activity, access, userProfile, config.articlesDisplayConfiguration, config.adSlotIdentifier,
                            LocaleContextHolder.INSTANCE.localeContext, null,
                            PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                            article, NewsPaywallHolder.paywall, groupName
                        )
                    }
                },
                layouter,
                NewsFeedFrontImageLoaderFactory(imagesStore, imagesStore::imagePath),
                FrontSectionBannerAdViewProvider(activity, GoogleAdViewProvider.AD_PROVIDER_ID)
            )
            // Set before onTabs returns; start() runs load() only afterwards, so even cached
            // content finds the adapter.
            adapter = newsAdapter
            list.setBackgroundColor(displayConfiguration.listBackgroundColor)
            list.layoutManager = NewsListLayoutManager(activity, layouter)
            // setBounds makes the gray divider drawable one pixel tall; the lambda supplies the
            // compact style's section divider color.
            list.addItemDecoration(
                NewsListSpacingItemDecoration(layouter, ColorDrawable(Color.LTGRAY).apply { setBounds(0, 0, 0, 1) }) {
                    displayConfiguration.compactStyle.sectionDividerBackgroundColor
                }
            )
            list.adapter = newsAdapter
        }
    }

    override fun onDestroyView() {
        // Removes this object from each provider so later updates no longer reach the destroyed
        // view's widgets.
        feeds?.stop()
        super.onDestroyView()
    }

    companion object {
        private const val GROUP_NAME_KEY = "GROUP_NAME_KEY"

        /**
         * The group name travels in the arguments so a recreated fragment finds it again.
         */
        fun create(groupName: String): Fragment = LocalNewsFragment().apply {
            arguments = Bundle().apply { putString(GROUP_NAME_KEY, groupName) }
        }
    }
}
