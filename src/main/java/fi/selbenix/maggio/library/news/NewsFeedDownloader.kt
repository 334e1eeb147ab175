/*
 * Downloads a news feed through a URL download queue, using a cached copy to notify the listener
 * early and to make the request conditional. The constructor starts the cache load, and every
 * download call waits on a subject that succeeds when that load ends, so the cached ETag is set
 * before any request. Finished downloads go to DownloadCompletionTask on the file-system executor.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.functions.BiConsumer
import fi.selbenix.rxjava.subjects.SingleSubject
import java.util.concurrent.Executor

class NewsFeedDownloader @JvmOverloads constructor(private val downloadQueue: IUrlDownloadQueue,
                         private val feedDownload: URLDownload,
                         internal val feedCache: NewsFeedCache,
                         private val listener: Listener,
                         internal val mergeCaller: Single<MergeCaller>?,
                         private val listenerExecutor: Executor,
                         internal val feedTransFormer: FeedTransformer?,
                         internal val feedId: String?,
                         private val cacheCallbackExecutor: Executor = ExecutorPool.cpuExecutor,
                         internal val fsExecutor: Executor = ExecutorPool.fsExecutor)
  : URLDownload.Listener() {
  interface Listener {
    fun onNewsFeedDownloaded(feed: NewsFeed)
  }

  private val feedCacheLoaded = SingleSubject.create<Unit>()
  internal var etag: String? = null

  init {
    feedDownload.setListener(this)

    feedCache.load(cacheCallbackExecutor) {
      val cachedFeed = feedCache.cachedFeed
      // The cached feed is announced, and its ETag reused, only when both exist.
      if (feedCache.cachedResponseEtag != null && cachedFeed != null) {
        etag = feedCache.cachedResponseEtag
        notifyListener(cachedFeed)
      }
      // Signalled even when nothing was cached, so waiting downloads are released.
      feedCacheLoaded.onSuccess(Unit)
    }
  }

  internal fun notifyListener(newsFeed: NewsFeed) {
    listenerExecutor.execute(object : Runnable {
      override fun run() {
        listener.onNewsFeedDownloaded(newsFeed)
      }
    })
  }

  private fun performDownload(prioritize: Boolean) {
    etag?.let {
      // Lets the server answer Not Modified when the feed is unchanged.
      feedDownload.setRequestHeader("If-None-Match", it)
    }

    if (prioritize) {
      downloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(feedDownload)
    } else {
      downloadQueue.queueDownload(feedDownload)
    }
  }

  fun download(prioritize: Boolean) {
    // The subject replays its success, so calls made after the cache load run at once and earlier
    // ones wait for it; the error argument is ignored.
    feedCacheLoaded.subscribe(object : BiConsumer<Unit, Throwable> {
      override fun accept(t1: Unit?, t2: Throwable?) {
        performDownload(prioritize)
      }
    })
  }

  override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
    fsExecutor.execute(DownloadCompletionTask(this, success, download))
  }
}
