/*
 * Opens an article given only its id: the id is resolved against the configured base URL, and the
 * JSON is downloaded and parsed off the UI thread. The article screen is then started on the UI
 * thread. The caller learns through completion whether an article was shown. An empty id, any
 * download or parse exception, or a start that returns false all report false.
 */
package fi.selbenix.maggio.library.news.remote

import android.app.Activity
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleActivity
import fi.selbenix.maggio.library.news.NewsArticleContentProvider
import fi.selbenix.maggio.library.news.NewsFeedParser
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import java.net.URL

/**
 * Fetches a single article as JSON from the remote articles URL (base URL + id) and opens it.
 */
class NewsRemoteArticlePresenter(val config: RemoteArticlesConfig) {

    fun presentArticleWidthId(
        id: String,
        activity: Activity,
        navigationSource: PageViewEventListener.PageViewEventNavigationSource,
        isFromPush: Boolean,
        userProfile: UserProfile,
        contentProvider: NewsArticleContentProvider?,
        completion: (Boolean) -> Unit,
    ) {
        // An empty id would resolve to the base URL itself, so it is refused before any thread
        // hop; completion then runs at once on the caller's thread.
        if (id.isEmpty()) {
            completion(false)
            return
        }
        ExecutorPool.cpuExecutor.execute {
            // Any exception while reading or parsing becomes a logged warning and a null article,
            // so the worker task never throws.
            val article = try {
                val json = URL(config.url, id).readText()
                NewsFeedParser.gson.fromJson(json, NewsArticle::class.java)
            } catch (e: Exception) {
                Log.warn("Remote article $id failed: $e")
                null
            }
            // Completion always runs on the UI thread here. The && means
            // startActivityForRemoteArticle is called only when an article was parsed, and its
            // Boolean becomes the result.
            UiThreadExecutor.execute {
                completion(
                    article != null && NewsArticleActivity.startActivityForRemoteArticle(
                        activity, article, config.singleArticleDisplayConfiguration, navigationSource,
                        isFromPush, userProfile, contentProvider
                    )
                )
            }
        }
    }
}
