package fi.selbenix.maggio.library.news

import com.squareup.duktape.Duktape
import fi.selbenix.common.Log
import org.json.JSONObject

/**
 * Rewrites a downloaded feed before it is parsed and cached. Null leaves the feed as it is.
 */
interface FeedTransformer {
    fun transform(data: String, feedId: String?): String?
}

/**
 * The news config's feed_filter_function: JavaScript defining filter(feed, feedId) that returns
 * the feed to show.
 */
class JavaScriptFeedTransformer(private val filterFunction: String) : FeedTransformer {
    override fun transform(data: String, feedId: String?): String? {
        val engine = Duktape.create()
        return try {
            val id = feedId?.let { JSONObject.quote(it) } ?: "null"
            engine.evaluate("$filterFunction\nJSON.stringify(filter(JSON.parse(${JSONObject.quote(data)}), $id))") as? String
        } catch (e: Exception) {
            Log.warn("Feed filter failed: $e")
            null
        } finally {
            engine.close()
        }
    }
}
