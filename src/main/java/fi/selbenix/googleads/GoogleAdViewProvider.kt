/*
 * Turns a JSON ad configuration into a banner ad container backed by Google's publisher ad view,
 * and keeps a US privacy consent string in the default shared preferences. createAdView parses the
 * JSON with Gson, picks the first alternative whose width range fits the requested width, keeps
 * only the ad sizes that fit, and builds a GoogleAdView. The context must be set before
 * createAdView can return anything, and setting it for the first time replays the consent strings.
 * GoogleAdView creates its PublisherAdView lazily on preload or load, requests non-personalized
 * ads, and exposes the view only after onAdLoaded.
 */
package fi.selbenix.googleads

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.doubleclick.PublisherAdView
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.AdViewContainer
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import kotlin.properties.Delegates

@Suppress("UNUSED_PARAMETER")
class GoogleAdViewProvider(appId: String?) : AdViewProvider {

    companion object {
        const val AD_PROVIDER_ID = "google"
    }

    override val id: String = AD_PROVIDER_ID

    /**
     * Consent strings set while the context was null could not be stored, so they are re-applied
     * on the first null-to-non-null change; swapping one context for another does not replay them.
     */
    override var context: Context? by Delegates.observable<Context?>(null) { _, old, new ->
        if (new != null && old == null) {
            updateGDPRSettings(iabConsentString)
            updateUSPrivacySettings(usPrivacyConsentString)
        }
    }

    override var iabConsentString by Delegates.observable<String?>(null) { _, _, new ->
        updateGDPRSettings(new)
    }

    /**
     * Every assignment re-applies the value, even an unchanged one; with no context yet it waits
     * for the context observer above.
     */
    override var usPrivacyConsentString by Delegates.observable<String?>(null) { _, _, new ->
        updateUSPrivacySettings(new)
    }

    override fun createAdView(adData: String, width: Int, height: Int): AdViewContainer? {
        val context = this.context ?: return null

        try {
            val settings = Gson().fromJson(adData, GoogleAdViewSettings::class.java)

            // Pick the first alternative whose width range contains the given width
            val alternative = settings.alternatives.filter { (it.maxWidth ?: Int.MAX_VALUE) >= width
                && (it.minWidth ?: Int.MIN_VALUE) <= width }.firstOrNull()

            // A missing min_width or max_width counts as unbounded. For example, width 600 skips
            // an alternative with max_width 599 and takes one with min_width 600.
            alternative ?: return null

            // Sizes wider than the container are dropped: at width 320, 300x250 stays and 728x90
            // goes. With none left there is no ad to show.
            val adSizes = alternative.validAdSizes.map { AdSize(it.width, it.height) }.filter { it.width <= width }
            if (adSizes.isEmpty()) return null

            // The view is not created or loaded here; that waits for preload or load.
            return GoogleAdView(
                context, alternative.adUnitId, alternative.manualImpressionCounting,
                alternative.customTargeting, alternative.categoryExclusions, alternative.keywords, adSizes.toTypedArray()
            )

        } catch (e: Exception) {
            // Any exception from parsing or building is logged and ends in the null below.
            Log.error("Error parsing ad settings: $e")
        }

        return null
    }

    private fun updateGDPRSettings(iabConsentString: String?) {
        // No GDPR-specific configuration is applied.
    }

    private fun updateUSPrivacySettings(usPrivacyConsentString: String?) {
        // The string goes to the default shared preferences; with no context it is not
        // stored.
        val preferences = PreferenceManager.getDefaultSharedPreferences(context ?: return)
        // A null string removes the key, so a cleared consent leaves no stale value. apply writes
        // in the background.
        preferences.edit().also {
            if (usPrivacyConsentString != null) {
                it.putString("IABUSPrivacy_String", usPrivacyConsentString)
            }
            else {
                it.remove("IABUSPrivacy_String")
            }
            it.apply()
        }
    }

    class GoogleAdView(
        private val context: Context,
        private val adUnitId: String,
        private val manualImpressionCounting: Boolean,
        private val customTargeting: Map<String, String>?,
        private val categoryExclusions: List<String>?,
        private val keywords: List<String>?,
        private val validAdSizes: Array<AdSize>

    ) : AdListener(), AdViewContainer
    {
        // Null before createGoogleBannerAdView and again after dispose.
        private var nativeAdView: PublisherAdView? = null
        // The pending completion, fired once by onGoogleAdLoaded.
        private var callback: (() -> Unit)? = null
        private var isAdLoaded = false

        // Loading

        private fun loadAd(callback: () -> Unit) {
            // A second call before loading finishes replaces the stored callback, so only the
            // latest caller is notified. If the view is null, the callback is stored but no
            // request is sent.
            if (!isAdLoaded) {
                this.callback = callback
                this.nativeAdView?.let {
                    it.loadAd(getLoadRequestWithNonPersonalizedAds())
                }

            } else {
                callback.invoke()
            }
        }

        private fun onGoogleAdLoaded() {
            nativeAdView?.let {
                // Wrap-content size centered within a FrameLayout parent.
                it.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            }
            isAdLoaded = true
            callback?.invoke()
            // Cleared so the callback fires once per load.
            callback = null
        }

        // Google API

        private fun createGoogleBannerAdView() {
            // This makes repeated preload or load calls reuse one view.
            if (nativeAdView != null) {
                return
            }
            PublisherAdView(context).also {
                it.setAdUnitId(adUnitId)
                it.setAdSizes(*validAdSizes)
                it.setManualImpressionsEnabled(manualImpressionCounting)
                it.appEventListener
                it.adListener = this
                nativeAdView = it
            }
        }

        private fun getLoadRequestWithNonPersonalizedAds(): PublisherAdRequest {
            val bundle = Bundle().also {
                // The "npa" network extra set to "1" asks for non-personalized ads. Null
                // targeting, exclusion and keyword lists add nothing.
                it.putString("npa", "1")
            }
            val builder = PublisherAdRequest.Builder().also {
                it.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
                customTargeting?.forEach { customTargeting ->
                    it.addCustomTargeting(customTargeting.key, customTargeting.value)
                }
                categoryExclusions?.forEach { categoryExclusion ->
                    it.addCategoryExclusion(categoryExclusion)
                }
                keywords?.forEach { keyword ->
                    it.addKeyword(keyword)
                }
            }
            return builder.build()
        }

        override fun onAdLoaded() {
            onGoogleAdLoaded()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            // Only logged. isAdLoaded stays false, so view stays null, and a later load sends a
            // new request on the same view.
            Log.warn("onAdFailedToLoad - errorCode: $errorCode")
        }

        // Manual Impression Counting

        private fun logManualImpression() {
            // Called from didAppear. It records an impression only when manual counting is on and
            // a view exists.
            if (manualImpressionCounting) {
                nativeAdView?.recordManualImpression()
            }
        }

        // AdViewContainer

        // Disposal

        override fun dispose() {
            // After this, preload or load builds a fresh view, since createGoogleBannerAdView sees
            // null.
            nativeAdView?.destroy()
            isAdLoaded = false
            nativeAdView = null
        }

        // Loading

        override fun preload(callback: () -> Unit) {
            createGoogleBannerAdView()

            // Without manual impression counting, preload only creates the view. The request is
            // sent by load.
            if (manualImpressionCounting) {
                loadAd(callback)
            }
        }

        override fun load(callback: () -> Unit) {
            createGoogleBannerAdView()
            loadAd(callback)
        }

        // State

        override fun didAppear() {
            this.logManualImpression()
        }

        override fun didDisappear() {
            // Not needed
        }

        // Container

        override val view: View?
            get() = if (isAdLoaded) nativeAdView else null
    }

    /**
     * Top-level JSON shape; alternatives are tried in listed order by createAdView.
     */
    data class GoogleAdViewSettings(
        @SerializedName("alternatives")
        val alternatives: List<GoogleAdViewSizeAlternative>
    )

    /**
     * One width bracket of the configuration. min_width and max_width are optional, and
     * valid_ad_sizes are turned into AdSize values then filtered by width.
     */
    data class GoogleAdViewSizeAlternative(
        @SerializedName("ad_unit_id")
        val adUnitId: String,
        @SerializedName("manual_impression_counting")
        val manualImpressionCounting: Boolean,
        @SerializedName("custom_targeting")
        val customTargeting: Map<String, String>?,
        @SerializedName("category_exclusions")
        val categoryExclusions: List<String>?,
        @SerializedName("keywords")
        val keywords: List<String>?,
        @SerializedName("min_width")
        val minWidth: Int?,
        @SerializedName("max_width")
        val maxWidth: Int?,
        @SerializedName("valid_ad_sizes")
        val validAdSizes: List<IntSize>
    )
}
