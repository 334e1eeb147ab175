/*
 * Exposes a paywall access value to expression evaluation as three flags, each true only for its
 * own access kind; any other name yields null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle

class EvaluationNamespaceMeteredPaywallAccessWrapper(val access: NewsArticle.MeteredPaywallAccess) : EvaluationNamespace {
    override fun get(name: String): Any? = when (name) {
        "isFree" -> access == NewsArticle.MeteredPaywallAccess.FREE
        "isNoAccess" -> access == NewsArticle.MeteredPaywallAccess.NO_ACCESS
        "isMetered" -> access == NewsArticle.MeteredPaywallAccess.METERED
        else -> null
    }
}
