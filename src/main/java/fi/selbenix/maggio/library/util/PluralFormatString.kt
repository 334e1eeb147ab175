package fi.selbenix.maggio.library.util

import com.google.gson.annotations.SerializedName

/**
 * A text with singular and plural forms, e.g. {"one": "%d article left", "other": "%d articles left"}.
 */
class PluralFormatString(
    @SerializedName("zero")
    val zero: String?,
    @SerializedName("one")
    val one: String?,
    @SerializedName("other")
    val other: String
) {
    fun format(count: Int): String {
        val pattern = when (count) {
            0 -> zero ?: other
            1 -> one ?: other
            else -> other
        }
        return String.format(pattern, count)
    }
}
