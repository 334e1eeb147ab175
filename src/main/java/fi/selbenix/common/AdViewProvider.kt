package fi.selbenix.common

import android.content.Context

/**
 * Makes ad views for one ad network.
 */
interface AdViewProvider {
    val id: String
    var context: Context?
    var iabConsentString: String?
    var usPrivacyConsentString: String?

    fun createAdView(adData: String, width: Int, height: Int): AdViewContainer?
}
