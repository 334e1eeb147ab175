package fi.selbenix.maggio.library.news.analytics

import java.io.Serializable

/**
 * Receives article page views, with where the reader came from.
 */
interface PageViewEventListener {
    fun onArticlePageView(articleId: String, navigationSource: PageViewEventNavigationSource)

    enum class PageViewEventNavigationSource(val analyticsValue: String) : Serializable {
        SECTION_FRONT("section_front"),
        PUSH_NOTIFICATION("push_notification"),
        ARTICLE_LINK("article_link"),
        ARTICLE_SWIPE("article_swipe"),
    }
}
