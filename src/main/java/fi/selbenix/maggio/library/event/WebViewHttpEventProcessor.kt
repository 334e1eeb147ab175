/*
 * Turns web view bridge calls into analytics events: for the "richie.triggerAnalyticsEvent"
 * function, processEvent parses the JSON parameters into an Event, optionally adds the article's
 * parameters, and writes it through LibraryAnalytics. Calls to other functions, null endpoints and
 * malformed parameters produce no event.
 */
package fi.selbenix.maggio.library.event

import com.fasterxml.jackson.databind.ObjectMapper

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.analytics.libraryEventWithArticleParameters

internal class WebViewHttpEventProcessor {

    /**
     * Returns null on null input, unparseable JSON, or a missing or wrongly typed payload, name or
     * params; for example {"payload":{"name":"open","params":{"id":5}}} yields an Event named
     * "open" with attribute id = 5.
     */
    private fun eventFromParameters(parameters: String?): Event? {
        if (parameters == null) {
            return null
        }
        val objectMapper = ObjectMapper()
        val data: Map<*, *> = try {
            // Any parse exception becomes null, so malformed JSON from the page never propagates
            // to the caller.
            objectMapper.readValue(parameters, HashMap::class.java) ?: return null
        } catch (e: Exception) {
            return null
        }
        if (!data.containsKey("payload")) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
            return null
        }
        // A payload that exists but is not a JSON object is dropped without logging, unlike a
        // missing key.
        val payloadData = data.get("payload") as? Map<*, *> ?: return null
        if (!payloadData.containsKey("name") || !payloadData.containsKey("params")) {
            Log.info("richie.triggerAnalyticsEvent invoked with wrong data: $parameters")
            return null
        }
        val name = payloadData.get("name") as? String ?: return null
        val params = payloadData.get("params") as? Map<*, *> ?: return null
        var event = Event.create(name)
        // Each params entry with a string key becomes one attribute, and its value is passed on as
        // Jackson decoded it.
        params.forEach { (key, value) ->
            if (key is String) {
                event = event.withAttribute(key, value)
            }
        }
        return event
    }

    private fun shouldInterceptEvent(function: String): Boolean {
        return "richie.triggerAnalyticsEvent" == function
    }

    private fun triggerAnalyticsEvent(event: Event) {
        LibraryAnalytics.write(event)
    }

    /**
     * A null endpoint, an unrecognised function or unusable parameters leave analytics untouched.
     */
    fun processEvent(endpoint: String?, parameters: String?, article: NewsArticle? = null) {
        endpoint?.let {
            if (!shouldInterceptEvent(it)) {
                return
            }
            when (it) {
                "richie.triggerAnalyticsEvent" -> {
                    eventFromParameters(parameters)?.let { event ->
                        val eventWithParameters = if (article != null) {
                            event.libraryEventWithArticleParameters(article)
                        } else {
                            event
                        }
                        triggerAnalyticsEvent(eventWithParameters)
                    }
                }
                else -> {
                    Log.info("Function not supported: $it")
                }
            }
        }
    }
}
