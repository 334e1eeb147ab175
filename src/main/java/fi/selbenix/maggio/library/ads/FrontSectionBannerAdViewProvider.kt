package fi.selbenix.maggio.library.ads

import android.content.Context
import android.widget.FrameLayout
import fi.selbenix.common.AdViewContainer
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import org.json.JSONArray
import org.json.JSONObject

/**
 * Banner ads of a news front: one ad view per banner, made by the registered ad view provider,
 * preloaded when the feed arrives and handed out in a frame that reports its height changes.
 */
class FrontSectionBannerAdViewProvider(
    private val context: Context,
    private val providerId: String,
) {
    private val containers = HashMap<String, AdViewContainer>()
    private val frames = HashMap<String, BannerAdView>()

    private fun provider() = AdViewProviderRegistryHolder.adViewProviderRegistry?.provider(providerId)

    private fun key(ad: NewsBannerAd) = ad.id ?: ad.adUnitId ?: ""

    private fun containerFor(ad: NewsBannerAd): AdViewContainer? {
        containers[key(ad)]?.let { return it }
        // The provider's ad data: one alternative, the banner's ad unit in its size.
        val adData = JSONObject().put("alternatives", JSONArray().put(JSONObject()
            .put("ad_unit_id", ad.adUnitId)
            .put("custom_targeting", JSONObject(ad.targeting ?: emptyMap<String, String>()))
            .put("valid_ad_sizes", JSONArray().put(JSONObject().put("width", ad.width).put("height", ad.height)))))
            .toString()
        val container = provider()?.createAdView(adData, ad.width, ad.height) ?: return null
        containers[key(ad)] = container
        return container
    }

    fun preloadAds(ads: List<NewsBannerAd>) {
        ads.forEach { ad -> containerFor(ad)?.preload { } }
    }

    fun bannerViewForBanner(ad: NewsBannerAd): BannerAdView? {
        val container = containerFor(ad) ?: return null
        // One frame per banner, moved to the banner's newest item view, so its height only
        // changes with the ad's and the list is not laid out again for every new frame.
        val frame = frames.getOrPut(key(ad)) { BannerAdView(context) }
        (frame.parent as? android.view.ViewGroup)?.removeView(frame)
        // The ad view comes once an ad has loaded; with no fill the frame stays empty.
        container.load {
            val adView = container.view ?: return@load
            if (adView.parent !== frame) {
                (adView.parent as? android.view.ViewGroup)?.removeView(adView)
                frame.addView(adView)
            }
        }
        return frame
    }

    /**
     * A banner's frame, as tall as its ad; it tells its listener its new height in pixels whenever
     * that changes.
     */
    class BannerAdView(context: Context) : FrameLayout(context) {
        private var heightChangeListener: ((Float) -> Unit)? = null

        init {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        }

        fun setHeightChangeListener(listener: (Float) -> Unit) {
            heightChangeListener = listener
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            if (h != oldh) {
                heightChangeListener?.invoke(h.toFloat())
            }
        }
    }
}
