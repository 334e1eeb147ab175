/*
 * Decides whether a tapped URL is an article link by evaluating configured JavaScript in an
 * embedded Duktape engine, and opens the extracted id through the callback.
 */
package fi.selbenix.maggio.library.news

import android.os.Bundle
import com.squareup.duktape.Duktape
import fi.selbenix.common.Log

internal class NewsArticleLinkHandler(
    private val articlesLinkIdExtractorJs: String,
    private val bundle: Bundle? = null,
    private val openArticleCallback: (String, Bundle?, (Boolean) -> Unit) -> Unit,
) {
    private val jsEngine: Duktape = Duktape.create()

    fun handleUrl(url: String, completion: (Boolean) -> Unit): Boolean {
        // Escape the url so it stays inside the JS string literal
        val escapedUrl = url.replace("\\", "\\\\").replace("\"", "\\\"")
        val extractedPublisherId: Any? = try {
            // The script is evaluated together with a call to its parse function each time; any
            // script error means the URL is not handled.
            jsEngine.evaluate("$articlesLinkIdExtractorJs \n parse(\"$escapedUrl\")")
        } catch (e: Exception) {
            Log.debug("Error evaluating js $e")
            return false
        }

        if (extractedPublisherId == null) {
            return false
        } else if (extractedPublisherId is String &&
            !extractedPublisherId.isBlank() &&
            extractedPublisherId != "null" &&
            extractedPublisherId != "undefined"
        ) {
            openArticleCallback(extractedPublisherId, bundle, completion)
            return true
        }
        return false
    }

    fun invalidate() {
        // Releases the engine; handleUrl should not be called after this.
        jsEngine.close()
    }
}
