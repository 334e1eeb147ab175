package fi.selbenix.maggio.library.util

import fi.selbenix.richiefetch.Fetch

/**
 * The Fetch made at app start; asset packs are skipped while it is null.
 */
object FetchHolder {
    var fetch: Fetch? = null
}
