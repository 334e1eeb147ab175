package fi.selbenix.maggio.library.news

/**
 * Gives the article screen what the feed holds beyond the article: its CSS and its files.
 */
interface NewsArticleContentProvider {
    var cssForFullHtmlContent: String?

    fun downloadAssetsForArticle(article: NewsArticle, assetType: NewsArticleAssetType, completion: (success: Boolean) -> Unit)
}
