package fi.selbenix.maggio.library.news

import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.library.model.TabConfiguration

/**
 * Finds an article by its publisher id in the feeds of the news tabs. Feeds that have not been
 * loaded yet are loaded first; the callback gets null when no feed holds the id.
 */
class PushNewsArticleProvider(private val tabs: Array<TabConfiguration>) {

    fun findArticleForPublisherItemId(id: String, callback: OpenArticleIdCallback) {
        val factory = NewsFeedProviderFactoryHolder.getFactory()
        val providers = tabs.mapNotNull { tab ->
            tab.newsFeedConfig?.url?.let { factory?.getFeedProvider(it, tab.identifier) }
        }
        findIn(providers, id, callback)
    }

    private fun findIn(providers: List<NewsFeedProvider>, id: String, callback: OpenArticleIdCallback) {
        val provider = providers.firstOrNull()
        if (provider == null) {
            UiThreadExecutor.execute { callback(null) }
            return
        }
        val rest = providers.drop(1)
        val loaded = provider.lastSuccessfulUpdate
        if (loaded != null) {
            val article = find(loaded, id)
            if (article != null) UiThreadExecutor.execute { callback(article) } else findIn(rest, id, callback)
            return
        }
        provider.addListener(object : NewsFeedProvider.NewsFeedUpdateListener {
            override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
                provider.removeListener(this)
                val article = feed?.let { find(it, id) }
                if (article != null) callback(article) else findIn(rest, id, callback)
            }
        })
        provider.update()
    }

    private fun find(feed: NewsFeed, id: String): NewsArticle? =
        feed.articles?.firstOrNull { it.publisherId == id || it.publisherAnalyticsId() == id }
}
