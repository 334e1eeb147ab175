/*
 * Rounds doubles half away from zero and exposes the rounding as an expression function.
 */
package fi.selbenix.maggio.library.n3k.functions

import fi.selbenix.maggio.library.n3k.AnyFunc
import kotlin.math.ceil
import kotlin.math.floor

/**
 * For example, 2.5 becomes 3.0 and floors to 3, -2.5 becomes -3.0 and ceils to -3, and 2.4 floors
 * to 2; NaN and infinities pass through unchanged.
 */
fun schoolbookRound(d: Double): Double {
    val endPoint5 = if (d > 0.0) +0.5 else -0.5
    val rounded = (d + endPoint5)
    return if (rounded.isNaN() || rounded.isInfinite()) {
        rounded
    } else {
        if (rounded > 0.0) floor(rounded) else ceil(rounded)
    }
}

val roundFunc: AnyFunc = wrapDoubleDoubleFunc1(::schoolbookRound)
