/*
 * Publishes the user's paywall access level as external analytics attributes and keeps them
 * current. Construction writes the attributes once and then registers a listener with the
 * entitlements provider, so each successful access-information update rewrites them; failed
 * updates leave them unchanged. The level is read from the paywall, and the entitlement-source
 * attribute exists only at all-access level, being removed otherwise.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel
import fi.selbenix.maggio.library.news.analytics.NewsEventAllAccessEntitlementSource

class AccessLevelAnalytics(private val entitlementsProvider: IssueAccessInformationProvider,
                           private val paywall: NewsPaywall?) {

    init {
        updateAccessLevelAnalytics()
        listenToEntitlementsChanges()
    }

    /**
     * Maps the provider's identifier one-to-one onto the analytics enum; the when has no else
     * branch, so it must list every EntitlementsSource value.
     */
    private fun accessEntitlementSource(): NewsEventAllAccessEntitlementSource =
        when (entitlementsProvider.identifier) {
            EntitlementsSource.NONE -> NewsEventAllAccessEntitlementSource.NONE
            EntitlementsSource.IAP -> NewsEventAllAccessEntitlementSource.IAP
            EntitlementsSource.LOGIN -> NewsEventAllAccessEntitlementSource.LOGIN
        }

    private fun listenToEntitlementsChanges() {
        entitlementsProvider.addAccessInformationUpdatesListener(object : IssueAccessInformationProvider.Listener {
            override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
                updateAccessLevelAnalytics()
            }

            // Errors are ignored, so the attributes keep whatever values the last successful
            // update wrote.
            override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Exception) {

            }
        })
    }

    private fun updateAccessLevelAnalytics() {
        val accessLevel = accessLevel()
        LibraryAnalytics.addExternalAttributes(mapOf(Pair("AccessLevel", accessLevel.analyticsValue)))

        // Removing the source when access drops, for example from all access to metered, keeps a
        // stale entitlement source from being reported.
        if (accessLevel != NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT) {
            LibraryAnalytics.removeExternalAttribute("AllAccessEntitlementSource")
        } else {
            LibraryAnalytics.addExternalAttributes(mapOf(Pair("AllAccessEntitlementSource",
                                                              allAccessEventSource().analyticsValue)))
        }
    }

    /**
     * Returns current access level for the viewed content.
     */
    fun accessLevel(): NewsEventAccessLevel {
        // With a null paywall the safe call yields null, which never equals HAS_ACCESS, so
        // evaluation falls through and the final branch returns NO_ACCESS.
        return if (paywall?.hasAccessToEverything() == IssueAccess.HAS_ACCESS) {
            NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT
        } else if (paywall != null) {
            NewsEventAccessLevel.METERED_ACCESS
        } else {
            NewsEventAccessLevel.NO_ACCESS
        }
    }

    /**
     * Returns source of all access entitlement if current access level
     * is all access, NONE otherwise.
     */
    fun allAccessEventSource(): NewsEventAllAccessEntitlementSource =
        if (accessLevel() != NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT) {
            NewsEventAllAccessEntitlementSource.NONE
        } else accessEntitlementSource()
}
