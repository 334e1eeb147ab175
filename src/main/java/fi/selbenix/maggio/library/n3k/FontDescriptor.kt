/*
 * Pairs an Android typeface with a size to describe one font.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.Typeface

data class FontDescriptor(
    val typeface: Typeface,
    val size: Double,
)
