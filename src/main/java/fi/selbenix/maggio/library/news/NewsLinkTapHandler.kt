package fi.selbenix.maggio.library.news

import android.os.Bundle
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener

/**
 * Opens the article a tapped link points to, when the link id extractor script finds its id.
 */
class NewsLinkTapHandler(private val opener: NewsArticleOpener, private val articlesLinkIdExtractorJs: String) {

    fun conditionallyOpenArticleForURL(url: String, bundle: Bundle?): Boolean {
        val handler = NewsArticleLinkHandler(articlesLinkIdExtractorJs, bundle) { id, _, completion ->
            opener.openArticleId(id, null, PageViewEventListener.PageViewEventNavigationSource.ARTICLE_LINK, false, false, completion)
        }
        return try {
            handler.handleUrl(url) { }
        } finally {
            handler.invalidate()
        }
    }
}
