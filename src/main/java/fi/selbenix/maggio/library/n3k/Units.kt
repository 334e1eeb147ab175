package fi.selbenix.maggio.library.n3k

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

// Conversions between layout points (dp) and the screen's pixels, and view placement by frame.

private val screenDensity: Double
    get() = Resources.getSystem().displayMetrics.density.toDouble()

fun dpToPixels(dp: Double): Double = dp * screenDensity

fun Double.pxToPoints(): Double = this / screenDensity

fun Float.pxToPoints(): Double = this / screenDensity

/**
 * Places the view at the frame's origin (relative to its parent) with the frame's size. The origin
 * is a margin, not a translation, so a parent measuring its content (a scroll view's content
 * frame) counts it.
 */
fun View.setFrame(frame: LayoutRect) = setFrame(frame.x, frame.y, frame.width, frame.height)

fun View.setFrame(x: Double, y: Double, width: Double, height: Double) {
    val params = marginLayoutParams()
    params.width = dpToPixels(width).toInt()
    params.height = dpToPixels(height).toInt()
    layoutParams = params
    setOrigin(LayoutRect.point(x, y))
}

fun View.setOrigin(origin: LayoutPoint) {
    val params = marginLayoutParams()
    params.leftMargin = dpToPixels(origin.x).toInt()
    params.topMargin = dpToPixels(origin.y).toInt()
    layoutParams = params
}

private fun View.marginLayoutParams(): ViewGroup.MarginLayoutParams =
    layoutParams as? ViewGroup.MarginLayoutParams
        ?: FrameLayout.LayoutParams(layoutParams?.width ?: 0, layoutParams?.height ?: 0)
