/*
 * Stores a feed's raw response and ETag as a JSON map in one file, and the transformed feed text
 * in a sibling file ending in "-transformed". load reads the map on the file-system executor,
 * reapplies the optional transformer, reparses the feed, rewrites the transformed file and then
 * calls back on the given executor. save updates memory and writes both files on the caller's
 * thread. cachedFeed and cachedResponseEtag are shared state that both methods write.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.Executor

class NewsFeedCache(private val cacheFilePath: String,
                    private val fsExecutor: Executor,
                    private val feedTransformer: FeedTransformer?,
                    private val feedId: String?) {
  private val RESPONSE_KEY = "response_key"
  private val ETAG_KEY = "etag_key"

  var cachedFeed: NewsFeed? = null
  var cachedResponseEtag: String? = null

  private fun transformedFilePath(): String {
    return "$cacheFilePath-transformed"
  }

  fun load(callbackExecutor: Executor, completion: () -> Unit) {
    fsExecutor.execute(object : Runnable {
      override fun run() {
        val string = Helpers.loadStringFromDisk(File(cacheFilePath))
        if (string != null) {
          try {
            val response = Gson().fromJson(string, HashMap::class.java)
            // A missing key gives null, while a non-string value throws and falls into the catch
            // below, keeping any fields already set.
            cachedResponseEtag = response[ETAG_KEY] as String?
            var responseData: String? = response[RESPONSE_KEY] as String?
            if (responseData != null) {
              val transformedData = feedTransformer?.transform(responseData, feedId)
              if (transformedData != null) responseData = transformedData
            }
            cachedFeed = NewsFeedParser.parseNewsFeed(responseData)
            val transformedFile = File(transformedFilePath())
            if (responseData != null && !Helpers.saveStringToDisk(transformedFile, responseData)) {
              Log.debug("Error saving feed transformed file")
            }
            // The feed points at the transformed file even when writing it failed.
            cachedFeed?.contentFilePath = transformedFile.absolutePath
          } catch (e: Exception) {
            Log.warn(e.toString())
          }

        }
        // Runs whether the file was missing, parsed or failed, so the caller always gets its
        // completion.
        callbackExecutor.execute { completion() }
      }
    })
  }

  fun save(feed: NewsFeed, responseString: String, transformedString: String, cachedResponseEtag: String?) {
    cachedFeed = feed
    this.cachedResponseEtag = cachedResponseEtag
    val transformedFile = File(transformedFilePath())
    feed.contentFilePath = transformedFile.absolutePath
    val maggioResponse = mapOf(Pair(RESPONSE_KEY, responseString), Pair(ETAG_KEY, cachedResponseEtag))
    val string = Gson().toJson(maggioResponse, HashMap::class.java)
    val file = File(cacheFilePath)
    file.parentFile.mkdirs()
    if (!Helpers.saveStringToDisk(file, string)) {
      Log.debug("Error saving feed cache file")
    }
    if (!Helpers.saveStringToDisk(transformedFile, transformedString)) {
      Log.debug("Error saving feed transformed file")
    }
  }
}
