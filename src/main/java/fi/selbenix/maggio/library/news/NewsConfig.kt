package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode

/**
 * The app config's "news" object.
 */
data class NewsConfig(
    val remoteArticlesConfig: RemoteArticlesConfig?,
    val defaultOfflineDownloadMode: NewsOfflineDownloadMode,
    val articlesLinkIdExtractorJs: String?,
    val feedFilterFunction: String?,
    val accessEntitlements: List<String>?,
)
