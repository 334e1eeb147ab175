/*
 * Holds one integer color for light mode and one for dark mode, and picks between them by
 * ColorMode; the factories build a pair from a single color or from spec ColorVariants.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ColorVariants

data class DisplayColorVariants(val light: Int, val dark: Int) {
    companion object {
        fun single(color: Int): DisplayColorVariants = DisplayColorVariants(color, color)
        fun specColors(variants: ColorVariants): DisplayColorVariants = DisplayColorVariants(light = variants.light.asColorInt, dark = variants.dark.asColorInt)
        val clear: DisplayColorVariants = DisplayColorVariants(0, 0)
    }

    /**
     * The when has no else branch, so a new ColorMode value stops compilation here until it is
     * handled.
     */
    fun color(mode: ColorMode): Int {
        return when (mode) {
            ColorMode.DARK -> dark
            ColorMode.LIGHT -> light
        }
    }
}
