/*
 * Schedules per-article asset fetches on a background executor, each wrapped in a
 * FetchAssetsRunnable that is given this downloader, and marks on each article which asset kinds
 * have been attempted. A batch download queues every article's ASSETS first, then the photos its
 * HTML needs, then gallery photos, so earlier kinds are submitted ahead of later ones.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.asset.NewsArticleAssetProvider
import java.util.concurrent.Executor

class NewsFeedAssetDownloader(internal val assetProviderFactory:
                              (article: NewsArticle, assetType: NewsArticleAssetType) -> NewsArticleAssetProvider,
                              private var backgroundExecutor: Executor,
                              internal val mainThreadExecutor: Executor) {

  /**
   * Sets the article's tried flag for the given type; gallery photos have no flag, so the article
   * is left unchanged.
   */
  internal fun updateArticle(article: NewsArticle, assetType: NewsArticleAssetType) {
    when (assetType) {
      NewsArticleAssetType.ASSETS -> article.assetsTriedToDownload = true
      NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML -> article.requiredImagesForHtmlTriedToDownload = true
      NewsArticleAssetType.GALLERY_PHOTOS -> {}
    }
  }

  fun downloadAllAssets(articles: Array<NewsArticle>?) {
    if (articles == null) return

    for (article in articles) {
      fetchAssetsForArticle(article, NewsArticleAssetType.ASSETS, false, null)
    }

    for (article in articles) {
      fetchAssetsForArticle(article, NewsArticleAssetType.PHOTOS_REQUIRED_BY_HTML, false, null)
    }

    for (article in articles) {
      fetchAssetsForArticle(article, NewsArticleAssetType.GALLERY_PHOTOS, false, null)
    }
  }

  fun fetchAssetsForArticle(article: NewsArticle, assetType: NewsArticleAssetType, forceDownload: Boolean,
                            completion: ((success: Boolean) -> Unit)?) {
    // Returns at once; the completion, if given, is left to the runnable rather than called here.
    backgroundExecutor.execute(FetchAssetsRunnable(this, article, assetType, forceDownload, completion))
  }
}
