package fi.selbenix.maggio.library.news

import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider

/**
 * Decides whether full articles of a feed may be read: free feeds always, otherwise with access to
 * everything from the entitlements provider.
 */
class NewsAccess(
    val freeFullArticleAccess: Boolean,
    val allAccessProductTags: Array<String>,
    private val issueAccessInformationProvider: IssueAccessInformationProvider,
    val accessEntitlements: List<String>?,
) {
    fun hasFullArticleAccess(): Boolean =
        freeFullArticleAccess || issueAccessInformationProvider.accessToEverything() == IssueAccess.HAS_ACCESS
}
