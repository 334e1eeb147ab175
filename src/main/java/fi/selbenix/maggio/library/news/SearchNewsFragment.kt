/*
 * Runs a news search screen: the SearchView sends submitted queries to a SearchNewsInteractor, and
 * each result it emits is shown by a News3000ListController. onCreate builds the interactor and
 * subscribes to its results once the tab group config arrives, while the list controller is only
 * built in a post after the view exists, so results can arrive before there is a list to show them
 * in. The last query and feed are kept in the companion object, so they are shared by every
 * instance and shown again in each new view. Result subscriptions live until onDestroy; view
 * subscriptions end in onDestroyView.
 */
package fi.selbenix.maggio.library.news

import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.disposables.CompositeDisposable

class SearchNewsFragment : Fragment(), TabVisibility, ComponentCallbacks2 {

    private var userProfile: UserProfile? = null
    /**
     * Holds the interactor result subscription made in onCreate, which lasts for the fragment's
     * whole lifetime.
     */
    private val disposeBag = CompositeDisposable();
    /**
     * Holds subscriptions that belong to the current view; a new view from configureListController
     * adds its own.
     */
    private val viewDisposeBag = CompositeDisposable()
    private var interactor: SearchNewsInteractor? = null

    private var newsListViewController: News3000ListController? = null
    private var newsAccess: NewsAccess? = null
    private var searchView: SearchView? = null
    private var tabGroupConfigProvider: ProviderSingleWrapper<TabGroupConfigProvider> = Provider.INSTANCE.tabGroupConfigProvider
    private var tabGroupConfig: TabGroupConfig? = null
    private var tabGroupId: String? = null

    /**
     * Both are read once per instance in init; articleOpener is null when NewsArticleOpener has no
     * factory, and article taps then do nothing.
     */
    private val localeContext: LocaleContext
    private val articleOpener: NewsArticleOpener?

    init {
        localeContext = LocaleContextHolder.INSTANCE.localeContext
        articleOpener = NewsArticleOpener.factory?.newArticleOpener()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Paired with the unregister in onDetach, so each attach registers this fragment exactly
        // once.
        context.registerComponentCallbacks(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If no profile is made, userProfile stays null and configureListController returns before
        // building any list.
        UserProfile.newInstance(context)?.let { userProfile = it }
        tabGroupId = arguments?.getString(SearchNewsFragment.TAB_GROUP_NAME_KEY);
        // The interactor reads tabGroupConfig?.searchFeedId, so it is built once the tab group
        // config is known.
        tabGroupConfigProvider.get {
            // Uses the same argument as tabGroupId; the config may be null if the provider has no
            // group by that name.
            tabGroupConfig = it.getGroupConfig(arguments?.getString(SearchNewsFragment.TAB_GROUP_NAME_KEY))

            // Without a search template argument no interactor exists, so every interactor?.update
            // and refresh call does nothing.
            arguments?.getString(URL_SEARCH_TEMPLATE)?.also { urlSearchTemplate ->
                interactor = SearchNewsInteractor(urlSearchTemplate,
                    tabGroupConfig?.searchFeedId).also {
                    // If the list controller is not built yet, these calls are skipped and only
                    // currentFeed keeps the result for the later setup.
                    it.contentAvailable.subscribeBy { result ->
                        val feed = result.feed
                        newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(newsFeed = feed))
                        newsListViewController?.onFeedUpdated(feed)
                        newsListViewController?.scrollToTop()

                        // Only a feed with an empty items list counts as empty; a null feed or
                        // null items gives null here, not true, so it takes the white branch.
                        if (feed?.items?.isEmpty() == true) {
                            setInactiveColor()
                            showEmptyResultsToast()
                        } else {
                            setActiveColor()
                        }

                        currentFeed = feed
                    }.disposeIn(disposeBag)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(fi.kymensanomat.android.R.layout.m_fragment_search_news, container, false)
        // Show the last query in the search view.
        view.findViewById<SearchView>(R.id.m_search_news_search_view)?.setQuery(currentQuery, false)

        searchView = configureSearchView(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Configure the news list controller once the view has been laid out.
        view.post {
            configureListController(view)
        }
    }

    private fun configureListController(root: View) {
        // Returns without a list controller when there is no activity, no profile, no tab
        // configurations or no news tab; searches then only update currentFeed.
        val localContext = activity ?: return

        val userProfile = this.userProfile ?: return
        val userProfileFeedConfig = userProfile.tabConfigurations ?: return
        var config: NewsFeedClientConfiguration? = null

        // Valid only for News 3000 tab.
        for (tabConfig in userProfileFeedConfig) {
            // The first news tab wins; later news tabs are ignored.
            if (tabConfig.isNewsTab()) {
                config = tabConfig.newsFeedConfig
                break
            }
        }

        config?.also {
            val access =
                NewsAccess(
                    it.freeFullArticleAccess,
                    userProfile.appConfig?.allAccessEntitlementProductTags ?: emptyArray(),
                    MultiEntitlementsProviderHolder.getMultiEntitlementsProvider(),
                    it.accessEntitlementsList
                )
            newsAccess = access

            // Fallback chain: the config's searchFeedId, then the tab group argument, then the
            // group name, then "search"; e.g. no config and argument "sports" gives "sports".
            val newsFeedId = tabGroupConfig?.searchFeedId ?: tabGroupId ?: tabGroupConfig?.name ?: "search"
            // The last-but-two and last-but-one lambdas open a tapped article through
            // articleOpener and re-run the interactor's current provider.
            val localNewsListViewController = News3000ListController(
                localContext,
                access,
                userProfile,
                it,
                newsFeedId,
                newsFeedId,
                root,
                null,
                tabGroupConfig?.name,
                false, { article -> articleOpener?.openSearchResultArticle(article) { } },
                { interactor?.refresh() },
                null
            )

            newsListViewController = localNewsListViewController
            // Starts from a loaded model with no feed; a saved feed is shown again only while the
            // saved query is non-empty.
            localNewsListViewController.setViewModel(ViewModel.newLoadedViewModel(null))
            if (currentFeed != null) {
                if (currentQuery.isNotEmpty()) {
                    localNewsListViewController.onFeedUpdated(currentFeed)
                }
            }

            localNewsListViewController.viewDidAppear()
            // The grey background is set even when a saved feed was just restored; it turns white
            // only with the next non-empty result.
            setInactiveColor()

            // Links the list wants opened outside the app go to the browser, and only while the
            // fragment still has a context.
            localNewsListViewController.externalUrlOpenObservable.subscribeBy { url ->
                this.context?.let { CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it) }
            }.disposeIn(viewDisposeBag)
        }
    }

    private fun configureSearchView(root: View): SearchView {
        // The same view is looked up by id again below and returned to onCreateView, which stores
        // it in searchView.
        val searchView = root.findViewById<SearchView>(R.id.m_search_news_search_view)
        customizeSearchView(searchView)

        root.findViewById<SearchView>(R.id.m_search_news_search_view)
                .setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    override fun onQueryTextSubmit(query: String): Boolean {
                        // The loading model is shown first and stays until the contentAvailable
                        // subscription in onCreate sets a loaded model.
                        newsListViewController?.setViewModel(ViewModel.newLoadingViewModel())
                        interactor?.update(query)
                        root.findViewById<SearchView>(R.id.m_search_news_search_view).clearFocus();

                        currentQuery = query
                        // Returning true marks the submit as handled, so SearchView does not run
                        // its own default submit action.
                        return true
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        // Clearing the text empties the list and greys it, but currentQuery keeps
                        // its last value, which also stops onTabDidBecomeVisible from focusing the
                        // field.
                        if (newText.isEmpty()) {
//                           Empty feed to clear the results
                            newsListViewController?.onFeedUpdated(NewsFeed(emptyArray()))
                            newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(newsFeed = null))
                            setInactiveColor()
                            newsListViewController?.scrollToTop()
                        } else {
                            // Typing only records the text; no search runs until submit, and false
                            // leaves the change to SearchView's default handling.
                            currentQuery = newText
                            return false
                        }
                        return true
                    }
                })

        return root.findViewById(R.id.m_search_news_search_view);
    }

    private fun customizeSearchView(searchView: SearchView) {
        // Shows a submit button, so a search can start without the keyboard's action key.
        searchView.isSubmitButtonEnabled = true
        searchView.queryHint = localeContext.getString(fi.kymensanomat.android.R.string.ui_news_search_hint)
    }

    private fun setActiveColor() {
        newsListViewController?.setBackgroundColor(Color.WHITE);
    }

    private fun setInactiveColor() {
        // Opaque light grey; the literal is too large for Int, so Kotlin reads it as Long and
        // toInt() converts it to the ARGB Int.
        newsListViewController?.setBackgroundColor(0xFFF0F0F0.toInt());
    }

    private fun showEmptyResultsToast() {
        val toastMessage = LocaleContextHolder.INSTANCE.localeContext
            .getString(fi.kymensanomat.android.R.string.ui_news_search_empty_result)

        val toast: Toast =
            Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG)

        // The toast is centered, not shown at the default bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    override fun onDestroy() {
        searchView?.clearFocus();
        // Pairs with viewDidAppear in configureListController.
        newsListViewController?.viewDidDisappear()
        // clear() disposes the result subscription but lets the bag accept new ones.
        disposeBag.clear();
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Nulling searchView makes onTabDidBecomeVisible do nothing until a new view is created.
        searchView = null
        // Disposes the view-scoped subscriptions from configureListController. The subscription
        // from onCreate stays until onDestroy's clear().
        viewDisposeBag.clear()
        super.onDestroyView()
    }

    override fun onDetach() {
        // Runs before super.onDetach, while the fragment still has the context it registered with
        // in onAttach.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onPause() {
        super.onPause()
        newsListViewController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        newsListViewController?.onResume()
    }

    /**
     * The field gets focus and the keyboard only when both the field and the saved query are
     * empty.
     */
    override fun onTabDidBecomeVisible() {
        searchView?.let { searchView ->
            if (searchView.query?.isEmpty() == true && currentQuery.isEmpty()) {
                searchView.requestFocus()

                // Show the soft input once the view has been drawn.
                searchView.post {
                    val inputMethodManager: InputMethodManager? =
                        activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
                                as? InputMethodManager
                    // Make a soft input change (hide or show)
                    inputMethodManager?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
                }
            }
        }
    }

    override fun onTrimMemory(level: Int) {
        // Intentionally unimplemented.
    }

    /**
     * Companion fields are shared by all instances for the life of the process, so a new fragment
     * sees the previous one's query and feed.
     */
    companion object {
        private var currentQuery: String = ""
        private var currentFeed: NewsFeed? = null
        private const val URL_SEARCH_TEMPLATE = "URL_SEARCH_TEMPLATE"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * Builds a fragment whose arguments carry the search template and tab group name read in
         * onCreate.
         */
        fun create(urlSearchTemplate: String, tabGroupName: String) = SearchNewsFragment().apply {
            arguments = Bundle().apply {
                putString(SearchNewsFragment.URL_SEARCH_TEMPLATE, urlSearchTemplate)
                putString(SearchNewsFragment.TAB_GROUP_NAME_KEY, tabGroupName)
            }
        }
    }
}
