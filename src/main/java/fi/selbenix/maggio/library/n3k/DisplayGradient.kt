/*
 * Describes a gradient from a start point to an end point, with its colors and stop locations held
 * as separate lists.
 */
package fi.selbenix.maggio.library.n3k

data class DisplayGradient(
    val startPoint: LayoutPoint,
    val endPoint: LayoutPoint,
    val type: DisplayGradientType,
    val colors: List<DisplayColorVariants>,
    val locations: List<Double>,
)
