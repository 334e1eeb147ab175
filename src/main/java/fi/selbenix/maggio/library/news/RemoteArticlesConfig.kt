package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import java.net.URL

/**
 * Where single articles are fetched by id (articles_base_url + id) and how they are shown.
 */
data class RemoteArticlesConfig(
    val url: URL,
    val singleArticleDisplayConfiguration: NewsArticlesDisplayConfiguration,
)
