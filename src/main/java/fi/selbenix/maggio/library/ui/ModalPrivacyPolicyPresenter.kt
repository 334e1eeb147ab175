package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.fragment.app.Fragment
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.model.CmpConfig
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import org.json.JSONObject

/**
 * Shows the CMP's consent page as a modal over the main screen: at start until the user has
 * consented once, and again from the settings page. The page answers through `mraid.setConsent`
 * and `mraid.close`, which MraidConsentListener turns into stored consent.
 */
class ModalPrivacyPolicyPresenter(
    private val fragmentPresenter: FragmentPresenter,
    private val cmpConfig: CmpConfig?,
    private val preferences: SharedPreferences,
    private val privacyPolicyConsent: PrivacyPolicyConsent,
) : PrivacyPolicyPresenterInterface {

    /** The consent page's address, from the provider config's "url". */
    private val consentUrl: String? = cmpConfig?.let {
        try {
            JSONObject(it.providerConfig).optString("url", "").ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }

    fun showIfNeeded(completion: () -> Unit) {
        if (consentUrl == null || preferences.contains(KEY_IAB_TC_STRING)) {
            completion()
        } else {
            show(completion)
        }
    }

    fun show(completion: () -> Unit) {
        val url = consentUrl ?: return completion()
        val fragment = ConsentFragment()
        fragment.arguments = Bundle().apply { putString(ConsentFragment.KEY_URL, url) }
        fragment.listener = MraidConsentListener(privacyPolicyConsent) {
            fragmentPresenter.dismiss()
            completion()
        }
        fragmentPresenter.present(fragment)
    }

    class ConsentFragment : Fragment() {
        var listener: MraidConsentListener? = null

        @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val webView = WebView(requireContext())
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.addJavascriptInterface(Bridge(), "mraid")
            arguments?.getString(KEY_URL)?.let { webView.loadUrl(it) }
            return webView
        }

        private inner class Bridge {
            @JavascriptInterface
            fun setConsent(json: String) {
                view?.post { listener?.onSetConsent(json) }
            }

            @JavascriptInterface
            fun close() {
                view?.post { listener?.onClose() }
            }
        }

        companion object {
            const val KEY_URL = "url"
        }
    }

    companion object {
        /** The IAB TCF string PrivacyPolicyConsent stores; present once the user has consented. */
        private const val KEY_IAB_TC_STRING = "IABTCF_TCString"
    }
}
