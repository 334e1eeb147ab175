package fi.selbenix.maggio.library.paywall

/**
 * What the paywall allows for one article.
 */
enum class NewsArticleAccessState {
    UNKNOWN,
    NEEDS_PREMIUM_ACCESS,
    CAN_BE_ACCESSED_VIA_METERED_PAYWALL,
    METERED_PAYWALL_FULL,
    HAS_ACCESS,
    NO_ACCESS,
}
