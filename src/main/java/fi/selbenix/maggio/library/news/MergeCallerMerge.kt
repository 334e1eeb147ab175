package fi.selbenix.maggio.library.news

import com.squareup.duktape.Duktape
import fi.selbenix.rxjava.Single
import org.json.JSONObject

/**
 * Runs a feed merge function asset. The asset defines merge(feed, feeds): feed is the parsed main
 * feed, feeds the parsed merge feeds in configuration order, and the result is the merged feed.
 */
class MergeCallerMerge(private val data: String, private val functionAsset: String) {

    val merge: (List<String>) -> Single<String> = { feeds ->
        Single.fromCallable { run(feeds) }
    }

    private fun run(feeds: List<String>): String {
        val script = StringBuilder(functionAsset)
            .append("\nJSON.stringify(merge(JSON.parse(").append(JSONObject.quote(data)).append("), [")
        feeds.forEachIndexed { i, feed ->
            if (i > 0) script.append(", ")
            script.append("JSON.parse(").append(JSONObject.quote(feed)).append(")")
        }
        script.append("]))")
        val engine = Duktape.create()
        try {
            return engine.evaluate(script.toString()) as? String ?: throw MergeCaller.Failure.MergeFailure
        } catch (e: MergeCaller.Failure) {
            throw e
        } catch (e: Exception) {
            throw MergeCaller.Failure.JSException(e)
        } finally {
            engine.close()
        }
    }

    companion object {
        fun defaultMakeMerge(data: String, functionAsset: String): MergeCallerMerge = MergeCallerMerge(data, functionAsset)
    }
}
