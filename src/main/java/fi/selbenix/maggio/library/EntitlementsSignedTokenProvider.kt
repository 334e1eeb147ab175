/*
 * Supplies the current signed entitlements token, or null when the entitlements provider holder is
 * not configured or its provider has no token.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder

object EntitlementsSignedTokenProvider : () -> String? {

    override fun invoke(): String? {
        // isConfigured is checked first, so the holder's provider is read only after
        // configuration.
        val provider: IapVerifyEntitlementsProvider? =
            if (IapVerifyEntitlementsProviderHolder.isConfigured) IapVerifyEntitlementsProviderHolder.iapVerifyEntitlementsProvider else null
        return provider?.signedToken
    }
}
