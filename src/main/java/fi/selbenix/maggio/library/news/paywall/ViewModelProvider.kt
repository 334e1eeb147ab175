/*
 * Turns the paywall's access decision for a news article into a ViewModel naming the paywall UI to
 * show and the HTML files and strip texts it needs. viewModel returns State.NONE when no paywall
 * is configured. Otherwise it resolves the get-access label and branches on accessStateForArticle.
 * Some branches choose their state by whether the asset pack provider has an overlay file, so the
 * result depends on the files present as well as on access. Every result carries the paywall's
 * remaining free article count, or 0 when there is no paywall.
 */
package fi.selbenix.maggio.library.news.paywall

import fi.kymensanomat.android.R
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState
import fi.selbenix.maggio.library.paywall.NewsPaywall

internal class ViewModelProvider(
    private val paywall: NewsPaywall?,
    private val paywallHtmlProvider: AssetPackHtmlProvider
) {
    /**
     * Read once when the provider is built, so this instance keeps the locale context object the
     * holder had at that moment.
     */
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    fun viewModel(article: NewsArticle): ViewModel {
        // Shadows the nullable property with a non-null local, so the branches below can call the
        // paywall directly.
        val paywall = paywall ?: return ViewModel(ViewModel.State.NONE, freeStoriesLeft = 0)

        // A paywall-supplied label wins, and the localized string is used only when it is null. It
        // is resolved for every article, even in branches that never use it.
        val getAccessText = paywall.getAccessText
            ?: localeContext.getString(R.string.ui_paymeter_get_access_button_title)

        return when (paywall.accessStateForArticle(article)) {
            NewsArticleAccessState.UNKNOWN -> {
                ViewModel(
                    ViewModel.State.NONE,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                )
            }
            // When no overlay file exists this branch returns NONE with a null overlay file, so no
            // paywall UI is requested at all.
            NewsArticleAccessState.NEEDS_PREMIUM_ACCESS -> {
                val state = if (paywallHtmlProvider.paywallOverlayFile == null) {
                    ViewModel.State.NONE
                } else {
                    ViewModel.State.PAYWALL_OVERLAY
                }
                ViewModel(
                    state,
                    paywallOverlayFile = paywallHtmlProvider.paywallOverlayFile,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                )
            }
            // Carries the strip texts together with the metered overlay file, which is passed
            // through as the provider returns it.
            NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL -> {
                ViewModel(
                    ViewModel.State.METER_OVERLAY,
                    meterStripText = paywall.remainingFreeArticlesStateText,
                    meterStripGetAccessText = getAccessText,
                    meterOverlayFile = paywallHtmlProvider.meteredArticleOverlayFile,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                )
            }
            // Example: with an overlay file present, the state is PAYWALL_OVERLAY and paywallFile
            // is null. Without one, the state is PAYWALL and paywallFile is the paywall screen. In
            // both cases meterOverlayFile holds the paywall screen file.
            NewsArticleAccessState.METERED_PAYWALL_FULL -> {
                val state = if (paywallHtmlProvider.paywallOverlayFile == null) {
                    ViewModel.State.PAYWALL
                } else {
                    ViewModel.State.PAYWALL_OVERLAY
                }
                ViewModel(
                    state,
                    meterStripText = paywall.remainingFreeArticlesStateText,
                    meterStripGetAccessText = getAccessText,
                    meterOverlayFile = paywallHtmlProvider.paywallScreenFile,
                    paywallFile = if (paywallHtmlProvider.paywallOverlayFile == null)
                        paywallHtmlProvider.paywallScreenFile else null,
                    paywallOverlayFile = paywallHtmlProvider.paywallOverlayFile,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                )
            }
            // The meter strip appears only when access comes from neither full access nor
            // entitlements. For example, a reader with an entitlement for this article gets NONE,
            // while one reading on a free meter slot gets METER_STRIP.
            NewsArticleAccessState.HAS_ACCESS -> {
                if (paywall.hasAccessToEverything() != IssueAccess.HAS_ACCESS &&
                    paywall.hasAccessThroughEntitlements(article) != NewsArticleAccessState.HAS_ACCESS
                ) {
                    ViewModel(
                        ViewModel.State.METER_STRIP,
                        meterStripText = paywall.remainingFreeArticlesStateText,
                        meterStripGetAccessText = getAccessText,
                        freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                    )
                } else {
                    ViewModel(
                        ViewModel.State.NONE,
                        freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                    )
                }
            }
            // A full paywall screen with no strip texts; paywallFile is whatever screen file the
            // provider has.
            NewsArticleAccessState.NO_ACCESS -> {
                ViewModel(
                    ViewModel.State.PAYWALL,
                    paywallFile = paywallHtmlProvider.paywallScreenFile,
                    freeStoriesLeft = paywall.numberOfRemainingFreeArticles
                )
            }
        }
    }
}
