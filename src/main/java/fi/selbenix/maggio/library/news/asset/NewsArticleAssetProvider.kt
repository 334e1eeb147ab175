package fi.selbenix.maggio.library.news.asset

import fi.selbenix.maggio.library.news.NewsArticle

/**
 * The files of one kind (see NewsArticleAssetType) an article needs: where each comes from and
 * where it is stored.
 */
class NewsArticleAssetProvider(val article: NewsArticle, val files: List<Pair<String, String>>, val directory: java.io.File) {
    fun localFile(localName: String) = java.io.File(directory, localName)
}
