/*
 * Adapts a boolean completion callback to a Kovenant deferred: true resolves it with Unit, and
 * false rejects it with an exception.
 */
package fi.selbenix.maggio.library.news

import nl.komponents.kovenant.Deferred

/**
 * Settles a promise from an asset download's completion.
 */
internal class DeferredAssetsCallback(private val deferred: Deferred<Unit, Exception>) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            deferred.resolve(Unit)
        } else {
            deferred.reject(Exception("Downloading article assets failed"))
        }
    }
}
