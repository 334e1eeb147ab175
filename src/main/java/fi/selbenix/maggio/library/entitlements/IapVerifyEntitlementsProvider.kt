package fi.selbenix.maggio.library.entitlements

import android.content.SharedPreferences

/**
 * The latest answer of the IAP verification: a signed token of the user's entitlements (sent with
 * entitlement requests) and the product ids the paywall may offer. Kept in preferences.
 */
class IapVerifyEntitlementsProvider(private val preferences: SharedPreferences) {
    val signedToken: String?
        get() = preferences.getString(KEY_SIGNED_TOKEN, null)

    val allProducts: List<String>?
        get() = preferences.getStringSet(KEY_PRODUCTS, null)?.sorted()

    fun update(signedToken: String?, products: List<String>?) {
        preferences.edit()
            .putString(KEY_SIGNED_TOKEN, signedToken)
            .putStringSet(KEY_PRODUCTS, products?.toSet())
            .apply()
    }

    companion object {
        private const val KEY_SIGNED_TOKEN = "iap_verify_signed_token"
        private const val KEY_PRODUCTS = "iap_verify_products"
    }
}

object IapVerifyEntitlementsProviderHolder {
    private var provider: IapVerifyEntitlementsProvider? = null

    val isConfigured: Boolean
        get() = provider != null

    /** Throws until configured; check isConfigured first. */
    val iapVerifyEntitlementsProvider: IapVerifyEntitlementsProvider
        get() = provider ?: throw IllegalStateException("IapVerifyEntitlementsProvider is not configured")

    fun configure(provider: IapVerifyEntitlementsProvider) {
        this.provider = provider
    }
}
