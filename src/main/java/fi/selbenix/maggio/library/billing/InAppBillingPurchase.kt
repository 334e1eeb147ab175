package fi.selbenix.maggio.library.billing

/**
 * One entry of the billing service's INAPP_PURCHASE_DATA_LIST, read with Gson.
 */
data class InAppBillingPurchase(
    val orderId: String?,
    val packageName: String?,
    val productId: String?,
    val purchaseTime: Long,
    val purchaseState: Int,
    val purchaseToken: String?,
    val autoRenewing: Boolean?
)
