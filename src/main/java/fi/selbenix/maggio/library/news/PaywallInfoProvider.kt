package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.news.paywall.ViewModel
import fi.selbenix.maggio.library.news.paywall.ViewModelProvider
import fi.selbenix.maggio.library.paywall.NewsPaywall

/**
 * What the article paywall overlay shows for an article, and the meter slot it asks for.
 */
internal class PaywallInfoProvider(
    private val paywall: NewsPaywall?,
    private val viewModelProvider: ViewModelProvider,
    private val onMeteredAccessRequested: (NewsArticle) -> Unit,
) {
    fun paywallViewModel(article: NewsArticle): ViewModel = viewModelProvider.viewModel(article)

    fun requestMeteredAccessToArticle(article: NewsArticle) {
        paywall?.requestMeteredAccessToArticle(article)
        onMeteredAccessRequested(article)
    }
}
