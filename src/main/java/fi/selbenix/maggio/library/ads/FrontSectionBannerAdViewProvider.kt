package fi.selbenix.maggio.library.ads

import android.content.Context
import android.widget.FrameLayout
import fi.selbenix.common.AdViewContainer
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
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

    private fun provider() = AdViewProviderRegistryHolder.adViewProviderRegistry?.provider(providerId)

    private fun key(ad: NewsBannerAd) = ad.id ?: ad.adUnitId ?: ""

    private fun containerFor(ad: NewsBannerAd): AdViewContainer? {
        containers[key(ad)]?.let { return it }
        val adData = JSONObject()
            .put("ad_unit_id", ad.adUnitId)
            .put("targeting", JSONObject(ad.targeting ?: emptyMap<String, String>()))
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
        val adView = container.view ?: return null
        val frame = BannerAdView(context)
        (adView.parent as? android.view.ViewGroup)?.removeView(adView)
        frame.addView(adView)
        container.load { frame.requestLayout() }
        return frame
    }

    /**
     * A banner's frame; it tells its listener its new height in pixels whenever that changes.
     */
    class BannerAdView(context: Context) : FrameLayout(context) {
        private var heightChangeListener: ((Float) -> Unit)? = null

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
