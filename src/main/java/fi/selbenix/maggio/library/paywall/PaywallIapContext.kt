package fi.selbenix.maggio.library.paywall

import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions

/**
 * What paywall pages need from in-app purchases: whether purchases may start now, where restore
 * results go, and a one-shot callback for a restored active subscription.
 */
class PaywallIapContext(
    val canStartPurchase: () -> Boolean,
    val restoreResultCallback: (InAppPurchaseDescriptions?, Boolean) -> Unit,
) {
    var restoredActiveSubscriptionCallback: (() -> Unit)? = null
}
