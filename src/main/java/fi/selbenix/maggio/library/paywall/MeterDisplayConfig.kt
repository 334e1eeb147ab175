package fi.selbenix.maggio.library.paywall

import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.util.PluralFormatString

/**
 * Gson fills these from the meter_* JSON keys, and getAccessText is null when its key is absent.
 */
data class MeterDisplayConfig(

    /** Text to be displayed for free articles meter **/
    @SerializedName("meter_free_articles_text")
    val freeArticlesText: PluralFormatString,

    /** Text to be displayed for get access CTA **/
    @SerializedName("meter_get_access_text")
    val getAccessText: String?,
)
