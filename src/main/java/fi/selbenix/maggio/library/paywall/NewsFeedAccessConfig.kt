package fi.selbenix.maggio.library.paywall

/**
 * Access configuration for the news feed.
 */
data class NewsFeedAccessConfig(

    /**
     * Whether full articles are accessible for free.
     */
    val freeFullArticleAccess: Boolean,

    /**
     * Entitlements that allow the user to access the content.
     */
    val accessEntitlements: List<String>?,
)
