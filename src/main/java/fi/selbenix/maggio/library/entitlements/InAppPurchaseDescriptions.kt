package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.billing.InAppBillingPurchase

/**
 * The user's Play purchases: one-time products (singles) and subscriptions. Stored in the user
 * profile and sent for entitlement checks as JSON {"singles":[...],"subscriptions":[...]}.
 */
class InAppPurchaseDescriptions(
    @SerializedName("singles")
    val singles: List<InAppBillingPurchase>,
    @SerializedName("subscriptions")
    val subscriptions: List<InAppBillingPurchase>,
) {
    fun jsonRepresentation(): String = Gson().toJson(this)

    companion object {
        /** Null for JSON that does not parse. */
        fun fromJson(json: String): InAppPurchaseDescriptions? = try {
            Gson().fromJson(json, InAppPurchaseDescriptions::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
    }
}
