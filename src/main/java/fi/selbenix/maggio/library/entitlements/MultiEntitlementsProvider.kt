package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

/**
 * Access from several entitlement sources together: access is given if any source gives it;
 * otherwise it is unknown if any source does not know yet, else refused.
 */
class MultiEntitlementsProvider(private val providers: () -> List<IssueAccessInformationProvider>) : IssueAccessInformationProvider {

    private fun combine(accesses: List<IssueAccess>): IssueAccess = when {
        accesses.any { it == IssueAccess.HAS_ACCESS } -> IssueAccess.HAS_ACCESS
        accesses.isEmpty() || accesses.any { it == IssueAccess.UNKNOWN } -> IssueAccess.UNKNOWN
        else -> IssueAccess.NO_ACCESS
    }

    override fun accessToIssue(issue: CatalogEntry): IssueAccess = combine(providers().map { it.accessToIssue(issue) })

    override fun accessToEverything(): IssueAccess = combine(providers().map { it.accessToEverything() })

    /** The source of the first provider that knows its entitlements. */
    override fun getIdentifier(): EntitlementsSource =
        providers().map { it.identifier }.firstOrNull { it != EntitlementsSource.NONE } ?: EntitlementsSource.NONE

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        providers().forEach { it.addAccessInformationUpdatesListener(listener) }
    }
}
