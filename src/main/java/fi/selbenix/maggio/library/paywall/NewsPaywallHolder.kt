package fi.selbenix.maggio.library.paywall

/**
 * The app's news paywall; null when the app config sets none.
 */
object NewsPaywallHolder {
    var paywall: NewsPaywall? = null
}
