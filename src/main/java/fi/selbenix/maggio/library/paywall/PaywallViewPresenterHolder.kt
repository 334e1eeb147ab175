package fi.selbenix.maggio.library.paywall

/**
 * Shows the paywall view when an issue needs entitlements; the library screen's navigation
 * coordinator while it exists.
 */
interface PaywallViewPresenter

object PaywallViewPresenterHolder {
    var paywallViewPresenter: PaywallViewPresenter? = null
}
