/*
 * Listens to an MRAID web view only for closing and consent. onClose forwards to the supplied
 * callback, and onSetConsent parses the consent JSON into the privacy policy consent object. Every
 * other listener method is a no-op or declines interception.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import org.json.JSONArray
import org.json.JSONObject

class MraidConsentListener(
    private val privacyPolicyConsent: PrivacyPolicyConsent?,
    private val onCloseCallback: () -> Unit,
) : MraidWebViewWrapper.Listener {

    /**
     * JSON key names read by onSetConsent: the outer consent object, its two IAB strings and its
     * key array.
     */
    val CONSENT_KEY = "consent"
    val IAB_KEY = "iabTcString"
    val US_KEY = "iabUsString"
    val KEYS_KEY = "keys"

    override fun contentInterceptedByClient(url: String): Boolean = false

    override fun onClose() {
        onCloseCallback()
    }

    override fun onConsoleMessage(logMessage: String?) { return }
    override fun onEventReceived(event: String?, data: String?) { return }
    override fun onHideCustomView() { return }
    override fun onLinkClicked(url: String?) { return }
    override fun onOpenSignIn() { return }
    override fun onProgressChanged(view: WebView, progress: Int) { return }
    override fun onSetSwipingEnabled(isEnabled: Boolean) { return }
    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) { return }
    override fun onWebViewLoadFailed(errorCode: Int, description: String?, failingUrl: String?) { return }
    override fun onWebViewLoaded(success: Boolean) { return }
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? = null
    override fun skipOverrideUrlLoading(webView: View, url: String): Boolean { return false }

    override fun onSetConsent(consentJson: String) {
        try {
            with(JSONObject(consentJson)) {
                // Input without a consent key is ignored. Missing strings become empty and a
                // missing keys array becomes an empty list, so {"consent":{"keys":["a"]}} yields
                // setConsentData("", "", ["a"]).
                if (this.has(CONSENT_KEY)) {
                    val consentObject = this.getJSONObject(CONSENT_KEY)
                    val iabTcString = consentObject.optString(IAB_KEY, "")
                    val usString = consentObject.optString(US_KEY, "")
                    val keys = consentObject.optJSONArray(KEYS_KEY) ?: JSONArray()
                    val keysList = List(keys.length()) { idx ->
                        keys.getString(idx)
                    }
                    // With a null privacyPolicyConsent, the parsed data is discarded.
                    privacyPolicyConsent?.setConsentData(iabTcString, usString, keysList)
                }
            }
        } catch (ex: Exception) {
            // Malformed JSON, or a consent value that is not an object, is only logged, and no
            // consent is stored.
            Log.error(ex.toString())
        }
    }
}
