package fi.selbenix.maggio.library.billing.operations

import android.app.Activity

import fi.selbenix.maggio.library.billing.PurchaseManager

/**
 * Keeps the restorer the settings page's restore button runs; the main screen configures it.
 */
object IapRestorerHolder {
    var iapRestorer: IapRestorer? = null
        private set

    fun configure(isMaggioEnabled: Boolean,
                  isNewsPaywallEnabled: Boolean,
                  purchaseManager: PurchaseManager?,
                  activityProvider: () -> Activity?) {
        iapRestorer = IapRestorer(isMaggioEnabled, isNewsPaywallEnabled, purchaseManager, activityProvider)
    }
}
