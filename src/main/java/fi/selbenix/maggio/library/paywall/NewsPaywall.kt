package fi.selbenix.maggio.library.paywall

import android.content.SharedPreferences
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.news.NewsArticle

/**
 * The metered news paywall. A reader with access to everything reads freely; "free" articles are
 * open to all and "no_access" ones need premium access. Metered articles are counted: each article
 * opened through the meter uses one of freeArticleLimit slots (kept in preferences), and an
 * article already counted stays readable.
 */
class NewsPaywall(
    private val preferences: SharedPreferences,
    private val entitlementsProvider: IssueAccessInformationProvider,
    private val freeArticleLimit: Int,
    private val meterDisplayConfig: MeterDisplayConfig?,
) {
    private val readArticles: Set<String>
        get() = preferences.getStringSet(READ_ARTICLES_KEY, emptySet()) ?: emptySet()

    val getAccessText: String?
        get() = meterDisplayConfig?.getAccessText

    val numberOfRemainingFreeArticles: Int
        get() = (freeArticleLimit - readArticles.size).coerceAtLeast(0)

    val remainingFreeArticlesStateText: String?
        get() = meterDisplayConfig?.freeArticlesText?.format(numberOfRemainingFreeArticles)

    fun hasAccessToEverything(): IssueAccess = entitlementsProvider.accessToEverything()

    fun hasAccessThroughEntitlements(article: NewsArticle): NewsArticleAccessState =
        when (hasAccessToEverything()) {
            IssueAccess.HAS_ACCESS -> NewsArticleAccessState.HAS_ACCESS
            IssueAccess.UNKNOWN -> NewsArticleAccessState.UNKNOWN
            else -> NewsArticleAccessState.NO_ACCESS
        }

    fun accessStateForArticle(article: NewsArticle): NewsArticleAccessState {
        if (hasAccessToEverything() == IssueAccess.HAS_ACCESS) return NewsArticleAccessState.HAS_ACCESS
        return when (article.getMeteredPaywallAccess()) {
            NewsArticle.MeteredPaywallAccess.FREE -> NewsArticleAccessState.HAS_ACCESS
            NewsArticle.MeteredPaywallAccess.NO_ACCESS -> NewsArticleAccessState.NEEDS_PREMIUM_ACCESS
            NewsArticle.MeteredPaywallAccess.METERED -> when {
                article.uuid().toString() in readArticles -> NewsArticleAccessState.HAS_ACCESS
                numberOfRemainingFreeArticles > 0 -> NewsArticleAccessState.CAN_BE_ACCESSED_VIA_METERED_PAYWALL
                else -> NewsArticleAccessState.METERED_PAYWALL_FULL
            }
        }
    }

    /**
     * Uses one free slot for the article; nothing when the meter is full or the article is counted.
     */
    fun requestMeteredAccessToArticle(article: NewsArticle): Boolean {
        val read = readArticles
        val id = article.uuid().toString()
        if (id in read) return true
        if (read.size >= freeArticleLimit) return false
        preferences.edit().putStringSet(READ_ARTICLES_KEY, read + id).apply()
        return true
    }

    private companion object {
        const val READ_ARTICLES_KEY = "fi.selbenix.maggio.library.paywall.meteredArticles"
    }
}
