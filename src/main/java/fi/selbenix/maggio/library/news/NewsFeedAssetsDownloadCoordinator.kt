/*
 * Exposes the asset downloader's fetch either as a Kovenant promise or as a plain success
 * callback.
 */
package fi.selbenix.maggio.library.news

import nl.komponents.kovenant.Promise
import nl.komponents.kovenant.deferred

class NewsFeedAssetsDownloadCoordinator(private val newsFeedAssetDownloader: NewsFeedAssetDownloader) {
  fun downloadArticleAssets(article: NewsArticle, assetType: NewsArticleAssetType, forceDownload: Boolean): Promise<Unit, Exception> {
    val deferred = deferred<Unit, Exception>()
    // The promise is returned before the background fetch ends and settles only through
    // DeferredAssetsCallback, which serves as the completion.
    newsFeedAssetDownloader.fetchAssetsForArticle(article, assetType, forceDownload, DeferredAssetsCallback(deferred))
    return deferred.promise
  }

  fun downloadAssetsForArticle(article: NewsArticle, assetType: NewsArticleAssetType, forceDownload: Boolean, completion: (success: Boolean) -> Unit) {
    newsFeedAssetDownloader.fetchAssetsForArticle(article, assetType, forceDownload, completion)
  }
}
