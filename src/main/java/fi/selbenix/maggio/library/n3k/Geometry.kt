/*
 * Small layout value types: insets with summed extents, a movable point, min/max bounds, a font
 * with measured metrics, the light and dark modes, and a feed's view.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint

data class EdgeInsets(val left: Double, val top: Double, val right: Double, val bottom: Double) {
    /**
     * Sum of the side insets, e.g. left 8 and right 12 give 20; height sums top and bottom the
     * same way.
     */
    val width: Double get() = left + right
    val height: Double get() = top + bottom

    fun rounded(rounder: (Double) -> Double): EdgeInsets = EdgeInsets(rounder(left), rounder(top), rounder(right), rounder(bottom))

    companion object {
        val zero: EdgeInsets = EdgeInsets(0.0, 0.0, 0.0, 0.0)
    }
}

data class MutableLayoutPoint(override var x: Double, override var y: Double) : LayoutPoint {
    /**
     * Returns a new point and leaves this one unchanged, even though x and y are var.
     */
    override fun moving(dx: Double, dy: Double): LayoutPoint = MutableLayoutPoint(x + dx, y + dy)
}

internal data class MinMax(val min: Double, val max: Double)

data class MeasuredFontDescriptor(val fontDescriptor: FontDescriptor, val metrics: Paint.FontMetrics)

enum class ColorMode { LIGHT, DARK }

/** The view a feed is laid out for: its frame in dp and its pixels per dp. */
data class ViewInfo(val colorMode: ColorMode, val density: Double, val rect: LayoutRect) {
    val scale: Double get() = density
}
