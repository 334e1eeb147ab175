/*
 * Picks the layout for one item by evaluating configured conditionals in order against that item.
 * The caller's namespace is turned into an evaluation context through makeContext. Each
 * candidate's conditional then runs with an overlay namespace that exposes the item info and the
 * screen layouter under the key self. Articles may first be filtered out by the spec's ignore
 * rule. Otherwise the first matching layout of the item's kind wins, and NotFound is returned when
 * none matches.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ItemLayout
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

internal class LayoutSelector(
    private val layoutSpec: LayoutSpecification,
    private val log: StylingLog,
    private val makeContext: (EvaluationNamespace) -> EvaluationContext,
    private val screenLayouter: ScreenLayouter,
) {
    /**
     * One context is built per call and shared by every candidate check; each check layers its own
     * overlay on top of it.
     */
    fun layout(itemInfo: ItemInfo, namespace: EvaluationNamespace): SelectedLayout {
        val context = makeContext(namespace)
        return when (itemInfo) {
            is ItemInfo.Article -> {
                // The ignore rule is checked before any article layout, so a matching article
                // yields Ignore even if some layout would also match.
                val ignoreArticles = layoutSpec.ignoreArticles
                if (ignoreArticles != null &&
                    conditional(ignoreArticles, itemInfo.info, context)) {
                    SelectedLayout.Ignore
                }
                else {
                    // List order is priority: the first conditional that returns true wins, and
                    // later entries are not evaluated.
                    layoutSpec.articleLayouts.firstOrNull {
                        conditional(it.conditional, itemInfo.info, context)
                    }?.let { layout -> SelectedLayout.Layout(layout) } ?: SelectedLayout.NotFound
                }
            }
            is ItemInfo.Title ->
                layoutSpec.titleLayouts.firstOrNull {
                    conditional(it.conditional, itemInfo.info, context)
                }?.let { layout -> SelectedLayout.Layout(layout) } ?: SelectedLayout.NotFound
            is ItemInfo.BannerAd ->
                layoutSpec.bannerLayouts.firstOrNull {
                    conditional(it.conditional, itemInfo.info, context)
                }?.let { layout -> SelectedLayout.Layout(layout) } ?: SelectedLayout.NotFound
        }
    }

    private fun conditional(
        node: ExpressionTreeNode,
        info: ArticleInfo,
        context: EvaluationContext,
    ): Boolean {
        // Exposes the wrapped article, its info and the screen layouter under the self key for the
        // conditional.
        val namespaces = mapOf(
            "article" to EvaluationNamespaceArticleWrapper(info.article),
            "articleInfo" to info,
            "root" to screenLayouter,
        )
        val namespace = MapNamespace(
            mapOf("self" to namespaces)
        )
        val conditionalContext = context.withOverlayNamespace(namespace)
        // Any exception during evaluation is logged together with the failing node and counts as
        // no match, so one broken conditional only skips its own layout.
        try {
            if (evaluateConditional(node, conditionalContext)) {
                return true
            }
        }
        catch (e: Exception) {
            log.warn("Error evaluating layout conditional for article", e, mapOf("conditional" to node))
        }
        return false
    }

    private fun conditional(
        node: ExpressionTreeNode,
        info: TitleInfo,
        context: EvaluationContext,
    ): Boolean {
        // Title conditionals get only titleInfo and root; no article values are bound here.
        val namespaces = mapOf(
            "titleInfo" to info,
            "root" to screenLayouter,
        )
        val namespace = MapNamespace(
            mapOf("self" to namespaces)
        )
        val conditionalContext = context.withOverlayNamespace(namespace)
        try {
            return evaluateConditional(node, conditionalContext)
        }
        catch (e: Exception) {
            log.warn("Error evaluating layout conditional for title", e, mapOf("conditional" to node))
        }
        return false
    }

    private fun conditional(
        node: ExpressionTreeNode,
        info: BannerAdInfo,
        context: EvaluationContext,
    ): Boolean {
        // The banner info is bound under the titleInfo key, so banner conditionals refer to it by
        // that name.
        val namespaces = mapOf(
            "titleInfo" to info,
            "root" to screenLayouter,
        )
        val namespace = MapNamespace(
            mapOf("self" to namespaces)
        )
        val conditionalContext = context.withOverlayNamespace(namespace)
        try {
            return evaluateConditional(node, conditionalContext)
        } catch (e: Exception) {
            log.warn("Error evaluating layout conditional for title", e, mapOf("conditional" to node))
        }
        return false
    }

}
