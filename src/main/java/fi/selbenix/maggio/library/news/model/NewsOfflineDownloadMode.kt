package fi.selbenix.maggio.library.news.model

/**
 * When news articles are downloaded for offline reading. value is the settings toggle index and
 * equals the ordinal (UserProfile indexes values() with it).
 */
enum class NewsOfflineDownloadMode(val value: Int) {
    NEVER(0),
    WIFI(1),
    ALWAYS(2),
}
