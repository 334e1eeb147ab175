package fi.selbenix.maggio.library.ads

import android.app.Activity
import fi.selbenix.common.AdViewProvider

/**
 * The ad view providers of the app by id (e.g. "google"). The library screen gives them its
 * activity as context while it exists.
 */
class AdViewProviderRegistry {
    private val providers = LinkedHashMap<String, AdViewProvider>()

    fun register(provider: AdViewProvider) {
        providers[provider.id] = provider
    }

    fun provider(id: String): AdViewProvider? = providers[id]

    fun updateContext(activity: Activity?) {
        providers.values.forEach { it.context = activity }
    }
}

object AdViewProviderRegistryHolder {
    var adViewProviderRegistry: AdViewProviderRegistry? = null
}
