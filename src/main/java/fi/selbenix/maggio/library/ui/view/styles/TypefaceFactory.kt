package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Typeface
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import java.util.concurrent.ConcurrentHashMap

/**
 * Typefaces by font name: a `<name>.ttf` or `<name>.otf` of the asset pack, else the system font
 * of that name. Fonts are loaded once.
 */
object TypefaceFactory {
    private val cache = ConcurrentHashMap<String, Typeface>()

    fun typefaceFromName(fontName: String): Typeface = cache.getOrPut(fontName) { load(fontName) }

    private fun load(fontName: String): Typeface {
        val fontFile = AssetPackHolder.assetPack?.fontFile(fontName)
        if (fontFile != null) {
            try {
                return Typeface.createFromFile(fontFile)
            } catch (e: RuntimeException) {
                // an unreadable font falls back to the system font below
            }
        }
        return Typeface.create(fontName, Typeface.NORMAL)
    }
}
