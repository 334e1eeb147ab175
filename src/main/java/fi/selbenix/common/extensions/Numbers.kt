/*
 * Tells whether a Double or Float lies strictly within 1e-6 of zero, so a value of exactly 1e-6
 * does not count.
 */
package fi.selbenix.common.extensions

import kotlin.math.abs

private const val ALMOST_ZERO = 1e-6

fun Double.isAlmostZero(): Boolean = abs(this) < ALMOST_ZERO

fun Float.isAlmostZero(): Boolean = abs(this) < ALMOST_ZERO
