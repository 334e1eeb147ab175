/*
 * Maps callback URLs raised by the purchase-flow web view to a Callback value. The class cannot be
 * instantiated and is used only through its companion's onCallback.
 */
package fi.selbenix.maggio.library.news.paywall

/*
Maps callback URLs from the purchase flow web view to the actions they request
 */
class PurchaseFlowWebViewCallbacks private constructor() {

    enum class Callback {
        RETURN_TO_FRONT_PAGE,
        CLOSE_VIEW,
        RESET_METER,
        SIGN_IN,
        ASK_PERMISSION,
        SUBSCRIBE,
        UNKNOWN
    }

    companion object {
        @Suppress("SpellCheckingInspection")
        fun onCallback(callback: String): Callback {
            // Matching is on the whole string, exact and case-sensitive. Any added query, fragment
            // or trailing slash falls through to UNKNOWN.
            return when (callback) {
                "maggio-callback:///ask-permission" -> Callback.ASK_PERMISSION
                "maggio-callback:///skip-screen" -> Callback.CLOSE_VIEW
                "maggio-callback:///return-to-frontpage" -> Callback.RETURN_TO_FRONT_PAGE
                "maggio-callback:///reset-meter" -> Callback.RESET_METER
                "maggio-callback:///iap-subscribe" -> Callback.SUBSCRIBE
                "maggio-callback:///sign-in" -> Callback.SIGN_IN
                else -> Callback.UNKNOWN
            }
        }
    }
}
