package fi.selbenix.maggio.library.catalog

import android.net.Uri
import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * The URI naming an issue in intents (product details, sign-in): maggio://issue/<guid>.
 */
object MaggioIssueUriProvider {
    fun uriForIssue(catalogEntry: CatalogEntry): Uri =
        Uri.Builder().scheme("maggio").authority("issue").appendPath(catalogEntry.guid).build()
}
