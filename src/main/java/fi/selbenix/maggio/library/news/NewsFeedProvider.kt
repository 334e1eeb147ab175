package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.rxjava.Single
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Keeps one news feed URL: downloads it (conditionally on the cached ETag), caches it, and tells
 * its listeners on the main thread about every feed it gets.
 */
class NewsFeedProvider(
    val url: String,
    feedId: String?,
    cacheFile: File,
    downloadQueue: IUrlDownloadQueue,
    mergeCaller: Single<MergeCaller>?,
    feedTransformer: FeedTransformer?,
    val newsFeedAssetsDownloadCoordinator: NewsFeedAssetsDownloadCoordinator?,
) : NewsFeedDownloader.Listener {

    interface NewsFeedUpdateListener {
        /**
         * feed is null when the update failed.
         */
        fun onNewsFeedUpdated(url: String, feed: NewsFeed?)
    }

    private val listeners = CopyOnWriteArraySet<NewsFeedUpdateListener>()
    private val downloader: NewsFeedDownloader

    var lastSuccessfulUpdate: NewsFeed? = null
        private set

    init {
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(URL(url))
        val cache = NewsFeedCache(cacheFile.path, ExecutorPool.fsExecutor, feedTransformer, feedId)
        downloader = NewsFeedDownloader(
            downloadQueue, download, cache, this, mergeCaller, UiThreadExecutor, feedTransformer, feedId
        )
    }

    fun addListener(listener: NewsFeedUpdateListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: NewsFeedUpdateListener) {
        listeners.remove(listener)
    }

    fun update() {
        downloader.download(true)
    }

    /**
     * With onlyIfNoContent, a provider that already has a feed is left as it is.
     */
    fun updateOnlyIfNoContent(onlyIfNoContent: Boolean) {
        if (!onlyIfNoContent || lastSuccessfulUpdate == null) {
            update()
        }
    }

    override fun onNewsFeedDownloaded(feed: NewsFeed) {
        lastSuccessfulUpdate = feed
        listeners.forEach { it.onNewsFeedUpdated(url, feed) }
    }
}
