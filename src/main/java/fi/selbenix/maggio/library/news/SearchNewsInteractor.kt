/*
 * Turns a query into a feed URL and a temporal feed provider from the shared factory, and forwards
 * each feed that provider reports to contentAvailable subscribers. update swaps to a new provider
 * per query, and refresh re-requests the current one.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class SearchNewsInteractor(urlTemplate: String, id: String?) :
    NewsFeedProvider.NewsFeedUpdateListener {
    data class SearchResult(val feed: NewsFeed?)

    /**
     * A PublishSubject only reaches current subscribers, so results emitted before the fragment
     * subscribes are lost.
     */
    private val skipLayoutSubject = PublishSubject.create<SearchResult>()
    private val urlProvider: SearchFeedURLProvider
    private var currentSearchResultFeedProvider: NewsFeedProvider? = null
    private val feedProviderFactory: NewsFeedProviderFactory?;
    private val id: String?

    val contentAvailable: Observable<SearchResult>
        get() = skipLayoutSubject

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        // Reports every listened provider; update removes the old listener so only the current
        // query's provider reaches here.
        skipLayoutSubject.onNext(SearchResult(feed))
    }

    init {
        urlProvider = SearchFeedURLProvider(urlTemplate);
        feedProviderFactory = NewsFeedProviderFactoryHolder.getFactory();
        this.id = id;
    }

    fun refresh() {
        currentSearchResultFeedProvider?.update()
    }

    fun update(text: String) {
        // If no URL or no provider comes back, nothing changes and the previous provider stays
        // current.
        urlProvider.getUrl(text)?.also { urlString ->
            feedProviderFactory?.getTemporalFeedProvider(urlString, id)?.also {
                // A late answer to the previous query must not replace this one's results.
                currentSearchResultFeedProvider?.removeListener(this)
                it.addListener(this)
                it.update()

                currentSearchResultFeedProvider = it
            }
        }
    }
}
