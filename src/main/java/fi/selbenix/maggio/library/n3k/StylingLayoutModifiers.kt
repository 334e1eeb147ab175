/*
 * Holds an immutable list of layout modifiers and answers per-article questions about it. adding
 * returns a new instance with the extra modifiers appended after the existing ones and leaves this
 * one unchanged.
 */
package fi.selbenix.maggio.library.n3k

import java.util.UUID

internal data class StylingLayoutModifiers(val modifiers: List<StylingLayoutModifier>) {
    fun adding(modifiers: List<StylingLayoutModifier>): StylingLayoutModifiers =
        copy(modifiers = this.modifiers + modifiers)

    /**
     * If several ForceHeight entries share an article id, the earliest in the list wins; null
     * means no forced height for that article.
     */
    fun forcedHeight(articleId: UUID): Double? =
        modifiers.filterIsInstance<StylingLayoutModifier.ForceHeight>()
            .firstOrNull { it.articleId == articleId }?.height

    val containsForceHeight: Boolean
        get() = modifiers.any { it is StylingLayoutModifier.ForceHeight }

    val containsOmitPlaceholder: Boolean
        get() = modifiers.any { it is StylingLayoutModifier.OmitPlaceholder }

    fun shouldOmitPlaceholder(articleId: UUID): Boolean =
        modifiers.any { it is StylingLayoutModifier.OmitPlaceholder && it.articleId == articleId }

    companion object {
        val empty: StylingLayoutModifiers = StylingLayoutModifiers(emptyList())
    }
}
