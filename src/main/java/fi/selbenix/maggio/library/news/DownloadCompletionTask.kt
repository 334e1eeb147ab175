package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.urldownload.URLDownload
import java.net.HttpURLConnection

/**
 * Handles a finished feed download on the file-system executor: a new feed is merged, transformed,
 * parsed, cached with its ETag and published. On 304, or when the download failed, the cached feed
 * (if any) is published again.
 */
internal class DownloadCompletionTask(
    private val downloader: NewsFeedDownloader,
    private val success: Boolean,
    private val download: URLDownload,
) : Runnable {
    override fun run() {
        val status = download.httpStatusCode
        if (!success || status !in HttpURLConnection.HTTP_OK until HttpURLConnection.HTTP_MULT_CHOICE) {
            if (status != HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.warn("News feed download failed: ${download.url} status $status")
            }
            downloader.feedCache.cachedFeed?.let { downloader.notifyListener(it) }
            return
        }
        val response = download.responseAsUTF8String ?: return
        val merged = downloader.mergeCaller?.flatMap { it.tryMerge(response) }?.blockingGet() ?: response
        val transformed = downloader.feedTransFormer?.transform(merged, downloader.feedId) ?: merged
        val feed = NewsFeedParser.parseNewsFeed(transformed)
        if (feed == null) {
            downloader.feedCache.cachedFeed?.let { downloader.notifyListener(it) }
            return
        }
        val etag = download.getResponseHeader("ETag")
        downloader.feedCache.save(feed, merged, transformed, etag)
        downloader.etag = etag
        downloader.notifyListener(feed)
    }
}
