/*
 * Keeps one FeedStylingController per key for the life of the process, created on first lookup by
 * a factory that must be set beforehand, or lookup of a new key throws.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log

object FeedStylingControllerHolder {

    private var factory: (() -> FeedStylingController)? = null
    private val store: HashMap<String, FeedStylingController> = HashMap()

    fun getFeedStylingController(key: String): FeedStylingController {
        return store[key] ?: factory?.let {
            val feedStylingController = it()
            Log.debug("creating new FeedStylingController")
            store[key] = feedStylingController
            return@let feedStylingController
        } ?: throw IllegalStateException("FeedStylingControllerHolder factory not set")
    }

    /**
     * Replacing the factory leaves already stored controllers in place.
     */
    fun setFactory(factory: () -> FeedStylingController) {
        this.factory = factory
    }
}
