/*
 * Shows an editable feed group's picked feeds through a News3000ListController. Once
 * LocalNewsFeeds knows the picked tabs, the first tab's config builds the access rules and the
 * controller; feed updates then end any refresh and show the combined feed or the failed state.
 * onDestroyView stops the providers' listeners and clears the controller and the URL subscription.
 */
package fi.selbenix.maggio.library.localnews

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import fi.kymensanomat.android.R
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.googleads.GoogleAdViewProvider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.news.News3000ListController
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * An editable feed tab laid out by the layout spec: the picked feeds in one list; pull to refresh
 * reloads them.
 */
class LocalNews3000Fragment : Fragment() {
    private var controller: News3000ListController? = null
    private var feeds: LocalNewsFeeds? = null
    private val disposeBag = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.m_fragment_news_3000, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an activity, a user profile or a group name the view stays empty and no feeds
        // load.
        val activity = activity ?: return
        val userProfile = UserProfile.newInstance(activity) ?: return
        val groupName = arguments?.getString(GROUP_NAME_KEY) ?: return
        // Updates that come before the controller exists, or after onDestroyView cleared it, are
        // ignored.
        val feeds = LocalNewsFeeds(activity, userProfile, groupName) { feed ->
            val controller = controller ?: return@LocalNewsFeeds
            // Any update, success or failure, ends a pull to refresh in progress.
            controller.cancelRefreshing()
            // Null means every provider failed and none had earlier content.
            if (feed == null) {
                controller.setViewModel(ViewModel.newLoadingFailedViewModel())
            } else {
                controller.onFeedUpdated(feed)
            }
        }
        this.feeds = feeds
        view.findViewById<View>(R.id.m_local_news_pick_feeds).setOnClickListener { feeds.showPicker(activity) }
        // The first picked tab's config decides access and list setup for the whole group; with no
        // such tab no controller is made and later updates are ignored.
        feeds.start { tabs ->
            val config = tabs.firstOrNull()?.newsFeedConfig ?: return@start
            val access = NewsAccess(
                config.freeFullArticleAccess,
                userProfile.appConfig?.allAccessEntitlementProductTags ?: arrayOf(),
                MultiEntitlementsProviderHolder.getMultiEntitlementsProvider(),
                config.accessEntitlementsList
            )
            // requestFeedRefresh makes the controller's pull to refresh update every picked
            // provider.
            val controller = News3000ListController(
                activity, access, userProfile, config, groupName, groupName, view, config.url,
                requestFeedRefresh = { feeds.refresh() }, bannerAdViewProvider = FrontSectionBannerAdViewProvider(activity, GoogleAdViewProvider.AD_PROVIDER_ID)
            )
            this.controller = controller
            // Set before load() runs, because start() calls onTabs first and load() may then
            // deliver cached content at once.
            controller.setViewModel(ViewModel.newLoadingViewModel())
            // Links the controller wants opened externally go to the browser while the fragment
            // has a context.
            controller.externalUrlOpenObservable.subscribeBy { url ->
                context?.let { CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it) }
            }.disposeIn(disposeBag)
            controller.viewDidAppear()
        }
    }

    override fun onResume() {
        super.onResume()
        controller?.onResume()
    }

    override fun onPause() {
        super.onPause()
        controller?.onPause()
    }

    override fun onDestroyView() {
        // Listeners go first so no update reaches a controller being torn down.
        feeds?.stop()
        controller?.viewDidDisappear()
        controller?.onDestroyView()
        controller = null
        disposeBag.clear()
        super.onDestroyView()
    }

    companion object {
        private const val GROUP_NAME_KEY = "GROUP_NAME_KEY"

        /**
         * The group name travels in the arguments so a recreated fragment finds it again.
         */
        fun create(groupName: String): Fragment = LocalNews3000Fragment().apply {
            arguments = Bundle().apply { putString(GROUP_NAME_KEY, groupName) }
        }
    }
}
