package fi.selbenix.maggio.library.n3k

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup

// Conversions between layout points (dp) and the screen's pixels, and view placement by frame.

private val screenDensity: Double
    get() = Resources.getSystem().displayMetrics.density.toDouble()

fun dpToPixels(dp: Double): Double = dp * screenDensity

fun Double.pxToPoints(): Double = this / screenDensity

fun Float.pxToPoints(): Double = this / screenDensity

/** Places the view at the frame's origin (relative to its parent) with the frame's size. */
fun View.setFrame(frame: LayoutRect) = setFrame(frame.x, frame.y, frame.width, frame.height)

fun View.setFrame(x: Double, y: Double, width: Double, height: Double) {
    val params = layoutParams ?: ViewGroup.LayoutParams(0, 0)
    params.width = dpToPixels(width).toInt()
    params.height = dpToPixels(height).toInt()
    layoutParams = params
    setOrigin(LayoutRect.point(x, y))
}

fun View.setOrigin(origin: LayoutPoint) {
    this.x = dpToPixels(origin.x).toFloat()
    this.y = dpToPixels(origin.y).toFloat()
}
