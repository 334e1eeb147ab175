package fi.selbenix.maggio.library.n3k

import java.util.UUID

/**
* Layout modifiers represent changes that need to be made to articles at the layout step.
*/

internal sealed class StylingLayoutModifier {
    data class OmitPlaceholder(val articleId: UUID) : StylingLayoutModifier()
    /**
     * One article may get several of these. Lookups use the first.
     */
    data class ForceHeight(val articleId: UUID, val height: Double) : StylingLayoutModifier()
}
