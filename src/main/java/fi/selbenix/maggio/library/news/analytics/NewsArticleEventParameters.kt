package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.NewsArticle

/**
 * The event with the article's identifying attributes added; attributes the article lacks are left
 * out.
 */
fun Event.libraryEventWithArticleParameters(article: NewsArticle): Event {
    var event = this
    article.publisherAnalyticsId()?.let { event = event.withAttribute("ArticleID", it) }
    article.title?.let { event = event.withAttribute("ArticleTitle", it) }
    article.sectionTitle?.let { event = event.withAttribute("ArticleSection", it) }
    article.analyticsData?.let { event = event.withAttribute("ArticleAnalyticsData", it) }
    return event
}
