package fi.selbenix.maggio.library.localnews

import android.content.Context
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProvider
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.NewsItem

/**
 * The picked feeds of an editable feed tab group: their tabs and providers, and one feed made of
 * their items in the picked order. onUpdate gets the combined feed (null when every feed failed).
 */
internal class LocalNewsFeeds(
    context: Context,
    private val userProfile: UserProfile,
    private val groupName: String,
    private val onUpdate: (NewsFeed?) -> Unit,
) : NewsFeedProvider.NewsFeedUpdateListener {
    private val manager: LocalNewsFeedIdListManager =
        Provider.INSTANCE.localNewsFeedIdListManager.get()
            ?: LocalNewsFeedIdListManager(context).also { Provider.INSTANCE.localNewsFeedIdListManager.set(it) }

    var tabs: List<TabConfiguration> = emptyList()
        private set
    private var providers: List<NewsFeedProvider> = emptyList()
    private var failed = false

    /**
     * Finds the picked tabs, hands them to onTabs, then loads their feeds.
     */
    fun start(onTabs: (List<TabConfiguration>) -> Unit) {
        Provider.INSTANCE.tabGroupConfigProvider.get { configProvider ->
            val groupTabs = configProvider.getGroupConfig(groupName)?.tabs.orEmpty()
            val ids = manager.feedIds(groupName, groupTabs)
            val all = userProfile.tabConfigurations.orEmpty()
            tabs = ids.mapNotNull { id -> all.firstOrNull { it.identifier == id && it.newsFeedConfig?.url != null } }
            onTabs(tabs)
            val factory = NewsFeedProviderFactoryHolder.getFactory() ?: return@get
            providers = tabs.map { factory.getFeedProvider(it.newsFeedConfig!!.url!!, it.identifier) }
            providers.forEach { it.addListener(this) }
            if (providers.any { it.lastSuccessfulUpdate != null }) onUpdate(combined())
            providers.forEach { it.updateOnlyIfNoContent(true) }
        }
    }

    fun refresh() {
        providers.forEach { it.update() }
    }

    fun stop() {
        providers.forEach { it.removeListener(this) }
    }

    override fun onNewsFeedUpdated(url: String, feed: NewsFeed?) {
        failed = feed == null && providers.all { it.lastSuccessfulUpdate == null }
        onUpdate(if (failed) null else combined())
    }

    private fun combined(): NewsFeed {
        val items = providers.flatMap { it.lastSuccessfulUpdate?.items?.toList().orEmpty() }
        return NewsFeed(items.toTypedArray<NewsItem>(), providers.firstNotNullOfOrNull { it.lastSuccessfulUpdate?.configuration }, groupName)
    }
}
