package fi.selbenix.maggio.library.event

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event

/**
 * The app's analytics sink. Every event gets the external attributes (consent, session, screen
 * ...) and goes to the event sink set at app start.
 */
object LibraryAnalytics {
    private val externalAttributes = LinkedHashMap<String, Any>()

    var eventSink: ((Event) -> Unit)? = null

    fun write(event: Event) {
        var decorated = event
        synchronized(externalAttributes) {
            externalAttributes.forEach { (key, value) -> decorated = decorated.withAttribute(key, value) }
        }
        val sink = eventSink
        if (sink == null) {
            Log.debug("No analytics sink for event")
            return
        }
        sink(decorated)
    }

    fun addExternalAttributes(attributes: Map<String, Any>) {
        synchronized(externalAttributes) { externalAttributes.putAll(attributes) }
    }

    fun removeExternalAttribute(key: String) {
        synchronized(externalAttributes) { externalAttributes.remove(key) }
    }
}
