package fi.selbenix.maggio.library.model

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.paywall.MeterDisplayConfig

/**
 * The config's paywall: how many metered articles a reader without access may open, and the
 * meter's texts. Read by Gson; the app start makes the news paywall from it.
 */
class PaywallConfiguration(
    @SerializedName("free_article_count")
    val freeArticleCount: Int = 0,
    @SerializedName("meter_display")
    val meterDisplayConfig: MeterDisplayConfig? = null,
)
