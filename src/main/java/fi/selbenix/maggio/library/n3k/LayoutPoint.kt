/*
 * Defines a read-only 2D point. Concrete points here are zero-sized LayoutRect instances, so the
 * shared zero point and points converted from gradient points are rectangles.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.GradientPoint

interface LayoutPoint {
    val x: Double
    val y: Double

    fun toMutablePoint() = MutableLayoutPoint(x, y)

    fun moving(dx: Double, dy: Double): LayoutPoint

    companion object {
        private val zeroDelegate = lazy { LayoutRect.zero }
        val zero: LayoutPoint 
            get() = zeroDelegate.value

        fun fromGradientPoint(gp: GradientPoint): LayoutPoint {
            return LayoutRect.point(gp.x, gp.y)
        }
    }
}
