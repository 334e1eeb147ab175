/*
 * Describes a shadow by its light and dark colors, its radius and its offset size.
 */
package fi.selbenix.maggio.library.n3k

data class DisplayShadow(
    val color: DisplayColorVariants,
    val radius: Double,
    val offset: Size,
)
