package fi.selbenix.maggio.library.ui.view.styles

import android.graphics.Paint
import android.graphics.Typeface
import fi.selbenix.maggio.library.model.LineHeightMode

/**
 * A text style from the app config. The typeface is resolved on first use, so parsing the config
 * does not load fonts.
 */
class TextViewStyle(
    private val typefaceProvider: () -> Typeface,
    val textSizeSP: Float,
    val lineHeightMode: LineHeightMode,
    val color: Int,
    val uppercase: Boolean,
) {
    val typeface: Typeface by lazy { typefaceProvider() }

    /**
     * The font's own extra line spacing at this size, used in LineHeightMode.FONT.
     */
    val leading: Float
        get() {
            val paint = Paint()
            paint.typeface = typeface
            paint.textSize = textSizeSP
            return paint.fontMetrics.leading
        }
}
