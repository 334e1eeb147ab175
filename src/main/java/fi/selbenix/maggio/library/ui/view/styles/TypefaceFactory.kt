package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Typeface
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder

/**
 * Typefaces by the config's font names: a font of the asset pack (<name>.ttf or .otf), the
 * system fonts "default", "default-bold" and "default-monospaced-digits", else a system family.
 */
object TypefaceFactory {
    fun typefaceFromName(fontName: String): Typeface {
        AssetPackHolder.assetPack?.fontFile(fontName)?.let { return Typeface.createFromFile(it) }
        return when (fontName) {
            "default" -> Typeface.DEFAULT
            "default-bold" -> Typeface.DEFAULT_BOLD
            "default-monospaced-digits" -> Typeface.MONOSPACE
            else -> Typeface.create(fontName, Typeface.NORMAL)
        }
    }
}
