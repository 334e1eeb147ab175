package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

/**
 * The app's combined entitlements: the e-paper distribution's entitlements, as configured at app
 * start.
 */
object MultiEntitlementsProviderHolder {
    private val provider = MultiEntitlementsProvider {
        listOfNotNull(DistEntitlementsProviderHolder.INSTANCE.distEntitlementsProvider)
    }

    fun getMultiEntitlementsProvider(): IssueAccessInformationProvider = provider
}
