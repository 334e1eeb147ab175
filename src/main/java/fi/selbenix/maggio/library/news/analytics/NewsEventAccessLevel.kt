package fi.selbenix.maggio.library.news.analytics

/**
 * The access level reported with news analytics events.
 */
enum class NewsEventAccessLevel(val analyticsValue: String) {
    ALL_ACCESS_ENTITLEMENT("all_access_entitlement"),
    METERED_ACCESS("metered_access"),
    NO_ACCESS("no_access"),
}
