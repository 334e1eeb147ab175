/*
 * Opens news articles for an activity in two ways. By publisher item id, PushNewsArticleProvider
 * does the lookup and an OpenArticleIdCallback carrying this opener, the user, locale, paywall and
 * navigation context presents the result. For a search result, contentless articles go to the
 * remote presenter, and the rest start the article activity directly. The companion factory lets
 * an app take over construction.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import fi.selbenix.maggio.library.ui.SignInCallbacks

class NewsArticleOpener(
    private val newsArticleProvider: PushNewsArticleProvider,
    private val userProfile: UserProfile,
    private val localeContext: LocaleContext,
    private val signInCallbacks: SignInCallbacks,
    private val activity: Activity,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
    private val newsAccessProvider: (NewsFeedClientConfiguration?) -> NewsAccess?,
) {
    /**
     * Read once at construction, so later changes to the holder are not seen by this opener.
     */
    private val paywall: NewsPaywall? = NewsPaywallHolder.paywall

    fun openArticleId(
        id: String,
        analyticsId: String?,
        navigationSource: PageViewEventListener.PageViewEventNavigationSource,
        isPreview: Boolean,
        isFromPush: Boolean,
        completion: ((Boolean) -> (Unit))?
    ) {
        // The id is both the lookup key and the callback's bagId; completion is handed to the
        // callback untouched.
        newsArticleProvider
            .findArticleForPublisherItemId(
                id,
                OpenArticleIdCallback(
                    bagId = id,
                    openerReference = this,
                    userProfile = userProfile,
                    localeContext = localeContext,
                    paywall = paywall,
                    signInCallbacks = signInCallbacks,
                    navigationSource = navigationSource,
                    previewMode = isPreview,
                    isFromPush = isFromPush,
                    analyticsId = analyticsId,
                    bagActivity = activity,
                    completion = completion,
                )
            )
    }

    fun openSearchResultArticle(
        article: NewsArticle,
        completion: ((Boolean) -> Unit)
    ) {
        // With no content to show locally, the remote presenter loads the article by analytics id
        // (empty string if missing); when no presenter is configured, nothing is called, including
        // completion.
        if (article.isContentless()) {
            remoteArticlesPresenter?.presentArticleWidthId(
                article.publisherAnalyticsId() ?: "",
                activity,
                PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                false,
                userProfile,
                null,
                completion
            )
        } else {
            // The Boolean returned by startActivityForRemoteArticle goes straight to completion;
            // navigation source is SECTION_FRONT and preview is off.
            completion(
                NewsArticleActivity.startActivityForRemoteArticle(
                    activity,
                    article,
                    remoteArticlesPresenter?.config?.singleArticleDisplayConfiguration,
                    PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                    false,
                    userProfile,
                    null
                )
            )
        }
    }

    companion object {

        /**
         * If you need to customize [NewsArticleOpener] construction then you can use [NewsArticleOpenerFactory].
         */
        var factory: NewsArticleOpenerFactory? = null
    }
}
