/*
 * Represents an axis-aligned rectangle with origin x, y and a width and height, and serves as a
 * LayoutPoint whose origin is itself. Edges, containment, insetting, union and moving read the
 * current fields or return new rectangles. Pixel conversions pass each edge through dpToPixels.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Rect
import fi.selbenix.common.RAssert
import kotlin.math.max
import kotlin.math.min

data class LayoutRect(
    override var x: Double,
    override var y: Double,
    var width: Double,
    var height: Double,
): LayoutPoint {
    val origin: LayoutPoint
        get() = this

    /**
     * All four values must be non-NaN, because any comparison involving NaN is false and would
     * break checks such as contains.
     */
    init {
        RAssert.assert(!x.isNaN())
        RAssert.assert(!y.isNaN())
        RAssert.assert(!width.isNaN())
        RAssert.assert(!height.isNaN())
    }

    /**
     * Edges are inclusive: with x 0 and width 10, a point at x 10 is inside. A zero-size rectangle
     * from point() contains only its own origin.
     */
    fun contains(point: LayoutPoint): Boolean {
        return point.x >= x &&
            point.y >= y &&
            point.x <= x + width &&
            point.y <= y + height
    }

    val maxX: Double
        get() = x + width
    val maxY: Double
        get() = y + height
    val midX: Double
        get() = x + width / 2
    val midY: Double
        get() = y + height / 2

    val size: LayoutSize
        get() = LayoutSize(
            width = width,
            height = height,
        )

    val sizeInPixels: LayoutSize
        get() = LayoutSize(
            width = dpToPixels(width),
            height = dpToPixels(height),
        )

    /**
     * Each edge is converted separately and then truncated toward zero by toInt. For example,
     * converted edges at 10.7 and 20.9 pixels become 10 and 20.
     */
    fun toAndroidRectInPixels(): Rect = Rect(
        dpToPixels(x).toInt(),
        dpToPixels(y).toInt(),
        dpToPixels(x + width).toInt(),
        dpToPixels(y + height).toInt())

    /**
     * Uses the same conversion as above, but writes the edges into the given Rect instead of
     * returning a new one.
     */
    fun toAndroidRectInPixels(rect: Rect) {
        rect.set(
            dpToPixels(x).toInt(),
            dpToPixels(y).toInt(),
            dpToPixels(x + width).toInt(),
            dpToPixels(y + height).toInt(),
        )
    }

    fun withHeight(newHeight: Double): LayoutRect = copy(
        height = newHeight,
    )

    fun withWidth(newWidth: Double): LayoutRect = copy(
        width = newWidth,
    )

    /**
     * Shrinks each side by its inset. For example, width 100 with left 10 and right 20 gives x +
     * 10 and width 70. Insets larger than the size give a negative width or height.
     */
    fun inset(insets: EdgeInsets): LayoutRect = copy(
        x = x + insets.left,
        y = y + insets.top,
        width = width - insets.left - insets.right,
        height = height - insets.top - insets.bottom
    )

    /**
     * Returns the smallest rectangle covering both. For example, (0, 0, 10, 10) with (5, 5, 10,
     * 10) gives (0, 0, 15, 15).
     */
    fun union(other: LayoutRect): LayoutRect {
        val minX = min(x, other.x)
        val minY = min(y, other.y)
        val maxX = max(maxX, other.maxX)
        val maxY = max(maxY, other.maxY)
        return LayoutRect(x = minX, y = minY, width = maxX - minX, height = maxY - minY)
    }

    /**
     * Shifts only the origin and keeps the size. It returns a LayoutRect, so callers keep access
     * to the rectangle's members.
     */
    override fun moving(dx: Double, dy: Double) = LayoutRect(x = x + dx, y = y + dy, width = width, height = height)

    override fun toString(): String = "($x, $y - $width, $height)"

    companion object {
        fun make(x: Double, y: Double, size: Size): LayoutRect = LayoutRect(
            x = x,
            y = y,
            width = size.width,
            height = size.height
        )

        /**
         * Created on first access and then shared by every reader of zero, including
         * LayoutPoint.zero.
         */
        private val zeroDelegate = lazy { LayoutRect(0.0, 0.0, 0.0, 0.0) }
        val zero: LayoutRect
            get() = zeroDelegate.value

        fun point(x: Double, y: Double): LayoutPoint = LayoutRect(x = x, y = y, width = 0.0, height = 0.0)
    }
}
