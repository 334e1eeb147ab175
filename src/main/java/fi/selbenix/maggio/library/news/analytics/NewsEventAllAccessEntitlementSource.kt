package fi.selbenix.maggio.library.news.analytics

/**
 * Where an all access entitlement comes from, reported with news analytics events.
 */
enum class NewsEventAllAccessEntitlementSource(val analyticsValue: String) {
    NONE("none"),
    IAP("iap"),
    LOGIN("login"),
}
