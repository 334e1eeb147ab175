/*
 * Builds NewsArticleOpener instances for one activity and, while constructing, publishes a link
 * tap handler to Provider. An opener exists only when the user profile has an app config, and the
 * tap handler also needs the extractor script. Otherwise an empty Optional is published. Every
 * opener shares one PushNewsArticleProvider and entitlements provider but gets a fresh remote
 * presenter.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.common.Optional
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.SignInCallbacks

class NewsArticleOpenerController(
    private val activity: Activity,
    private val signInCallbacks: SignInCallbacks,
    private val articlesLinkIdExtractorJs: String?,
    private val userProfile: UserProfile
) : NewsArticleOpenerFactory {
    /**
     * Fetched once and shared by every NewsAccess this controller builds.
     */
    private val issueAccessProvider = MultiEntitlementsProviderHolder.getMultiEntitlementsProvider()

    /**
     * Built from the filtered tab configurations; null gives an empty array.
     */
    private val pushNewsArticleProvider =
        PushNewsArticleProvider(userProfile.tabConfigurationsFilteredWithTabGroups ?: emptyArray())

    /**
     * Property initializers above run first in declaration order, so newArticleOpener can use them
     * here.
     */
    init {
        val linkTapHandler = newArticleOpener()?.let {
            articlesLinkIdExtractorJs?.let { js ->
                NewsLinkTapHandler(
                    it,
                    js
                )
            }
        }
        // Each new controller replaces the process-wide handler, even with an empty one.
        Provider.INSTANCE.linkTapHandler.set(Optional(linkTapHandler))
    }

    override fun newArticleOpener(): NewsArticleOpener? {
        userProfile.appConfig ?: return null
        val remoteArticlesPresenter = userProfile.appConfig?.newsConfig?.remoteArticlesConfig?.let {
            NewsRemoteArticlePresenter(it)
        }

        // Access defaults to free full articles when there is no configuration or flag, and to no
        // product tags when the app config has none.
        return NewsArticleOpener(
            pushNewsArticleProvider,
            userProfile,
            LocaleContextHolder.INSTANCE.localeContext,
            signInCallbacks,
            activity,
            remoteArticlesPresenter
        ) { configuration ->
            NewsAccess(
                configuration?.freeFullArticleAccess ?: true,
                userProfile.appConfig?.allAccessEntitlementProductTags ?: arrayOf(),
                issueAccessProvider,
                configuration?.accessEntitlementsList
            )
        }
    }
}
