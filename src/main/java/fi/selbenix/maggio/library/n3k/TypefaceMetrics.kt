/*
 * Measures font metrics for a descriptor with an Android Paint and caches them per descriptor in a
 * concurrent map.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Paint
import java.util.concurrent.ConcurrentHashMap

class TypefaceMetrics {

    private val cache: ConcurrentHashMap<FontDescriptor, Paint.FontMetrics> = ConcurrentHashMap()

    fun metricsForFontDescriptor(descriptor: FontDescriptor): Paint.FontMetrics {
        val existing = cache[descriptor]
        if (existing != null) return existing

        // A new Paint set to the descriptor's typeface and size supplies the metrics.
        val result = Paint().apply {
            typeface = descriptor.typeface
            textSize = descriptor.size.toFloat()
        }.fontMetrics

        cache[descriptor] = result

        return result
    }
}
