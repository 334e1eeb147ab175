package fi.selbenix.maggio.library.localnews

import android.app.AlertDialog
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
    private var groupTabs: List<String> = emptyList()
    private var providers: List<NewsFeedProvider> = emptyList()
    private var failed = false

    /**
     * Finds the picked tabs, hands them to onTabs, then loads their feeds.
     */
    fun start(onTabs: (List<TabConfiguration>) -> Unit) {
        Provider.INSTANCE.tabGroupConfigProvider.get { configProvider ->
            groupTabs = configProvider.getGroupConfig(groupName)?.tabs.orEmpty()
            tabs = feedTabs(manager.feedIds(groupName, groupTabs))
            onTabs(tabs)
            load()
        }
    }

    /**
     * A multi-choice list of the group's feeds, the picked ones checked. OK stores the pick and
     * loads its feeds at once; a pick of none is not taken.
     */
    fun showPicker(context: Context) {
        val all = feedTabs(groupTabs)
        val checked = BooleanArray(all.size) { i -> tabs.any { it.identifier == all[i].identifier } }
        AlertDialog.Builder(context)
            .setMultiChoiceItems(all.map { it.name }.toTypedArray(), checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val ids = all.filterIndexed { i, _ -> checked[i] }.map { it.identifier }
                if (ids.isNotEmpty()) {
                    manager.setFeedIds(groupName, ids)
                    stop()
                    tabs = feedTabs(ids)
                    load()
                }
            }
            .show()
    }

    private fun feedTabs(ids: List<String>): List<TabConfiguration> {
        val all = userProfile.tabConfigurations.orEmpty()
        return ids.mapNotNull { id -> all.firstOrNull { it.identifier == id && it.newsFeedConfig?.url != null } }
    }

    private fun load() {
        val factory = NewsFeedProviderFactoryHolder.getFactory() ?: return
        providers = tabs.map { factory.getFeedProvider(it.newsFeedConfig!!.url!!, it.identifier) }
        providers.forEach { it.addListener(this) }
        if (providers.any { it.lastSuccessfulUpdate != null }) onUpdate(combined())
        providers.forEach { it.updateOnlyIfNoContent(true) }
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
