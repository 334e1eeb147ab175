/*
 * Pairs chosen image content with whether it is fallback content.
 */
package fi.selbenix.maggio.library.n3k

internal data class ImageSelectionInfo(
    val imageContent: DisplayItem.Image.ImageContent,
    val isFallback: Boolean = false,
)
