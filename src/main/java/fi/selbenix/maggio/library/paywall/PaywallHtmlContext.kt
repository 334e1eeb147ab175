package fi.selbenix.maggio.library.paywall

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.UserProfile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands a loaded paywall page its context as window.richiePaywallContext: free stories left, the
 * IAP products, the access value, whether the user is signed in and whether a purchase may start.
 */
object PaywallHtmlContext {
    fun updateContext(
        wrapper: MraidWebViewWrapper,
        freeStoriesLeft: Int,
        products: List<*>,
        accessInformationProvider: () -> String?,
        userProfile: UserProfile,
        isIssuePaywall: Boolean,
        iapContext: PaywallIapContext,
    ) {
        val context = JSONObject()
            .put("freeStoriesLeft", freeStoriesLeft)
            .put("products", JSONArray(products.map { it.toString() }))
            .put("access", accessInformationProvider() ?: JSONObject.NULL)
            .put("signedIn", userProfile.isAuthenticated)
            .put("issuePaywall", isIssuePaywall)
            .put("canStartPurchase", iapContext.canStartPurchase())
        wrapper.webView.evaluateJavascript("window.richiePaywallContext = $context;", null)
    }
}
