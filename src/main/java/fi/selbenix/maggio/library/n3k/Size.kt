/*
 * A width and height pair in doubles whose operations each return a new Size: an aspect-preserving
 * fit, growth by EdgeInsets, and rounding to whole numbers.
 */
package fi.selbenix.maggio.library.n3k

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

data class Size(
    val width: Double,
    val height: Double,
) {

    // Largest size with this aspect ratio that fits inside other.
    fun aspectFitInEnclosing(other: Size): Size {
        // Scales to the other height and caps at the other width, e.g. 4x2 in 10x3 gives min(6,
        // 10) = 6, then height 2*6/4 = 3.
        val width = min(this.width * other.height / this.height, other.width)
        val height = this.height * width / this.width
        return Size(width, height)
    }

    fun grownBy(edgeInsets: EdgeInsets): Size {
        return Size(this.width + edgeInsets.width, this.height + edgeInsets.height)
    }

    fun rounded(mode: RoundMode): Size {
        return when (mode) {
            RoundMode.UP -> Size(ceil(this.width), ceil(this.height))
            RoundMode.DOWN -> Size(floor(this.width), floor(this.height))
        }
    }

    enum class RoundMode {
        UP, DOWN,
    }
}
