package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.ui.SignInCallbacks

/**
 * Opens the article found for an id. An id found in no feed is opened as a remote article (by the
 * opener's remote articles presenter), so completion reports whether anything opened.
 */
class OpenArticleIdCallback(
    private val bagId: String,
    private val openerReference: NewsArticleOpener,
    private val userProfile: UserProfile,
    private val localeContext: LocaleContext,
    private val paywall: NewsPaywall?,
    private val signInCallbacks: SignInCallbacks,
    private val navigationSource: PageViewEventListener.PageViewEventNavigationSource,
    private val previewMode: Boolean,
    private val isFromPush: Boolean,
    private val analyticsId: String?,
    private val bagActivity: Activity,
    private val completion: ((Boolean) -> Unit)?,
) : (NewsArticle?) -> Unit {
    override fun invoke(article: NewsArticle?) {
        val toOpen = article ?: NewsArticle().apply {
            publisherId = bagId
            analytics_id = analyticsId
        }
        openerReference.openSearchResultArticle(toOpen) { opened -> completion?.invoke(opened) }
    }
}
