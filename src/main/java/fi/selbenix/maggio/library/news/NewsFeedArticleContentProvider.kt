/*
 * Supplies article assets by forwarding requests to the feed provider's download coordinator,
 * always with a forced download.
 */
package fi.selbenix.maggio.library.news

class NewsFeedArticleContentProvider(private val feedProvider: NewsFeedProvider) : NewsArticleContentProvider {
  override var cssForFullHtmlContent: String? = null

  override fun downloadAssetsForArticle(article: NewsArticle, assetType: NewsArticleAssetType, completion: (success: Boolean) -> Unit) {
    val assetDownloadCoordinator = feedProvider.newsFeedAssetsDownloadCoordinator
    if (assetDownloadCoordinator != null) {
      assetDownloadCoordinator.downloadAssetsForArticle(article, assetType, true) { success ->
        completion(success)
      }
    } else {
      // With no coordinator there is nothing to fetch, so the request is reported as a success.
      completion(true)
    }
  }
}
