/*
 * Models the sized layout items a spec produces: images, text, rectangles, stylings that nest
 * further items, and a spacer with no content. Each variant is an immutable data class, or for
 * Spacer a singleton, that reports its spec node id and own size through the shared members, so a
 * walker such as addDisplayItems can recurse without knowing the variant. limitHeight returns a
 * copy instead of changing the item, and a Styling's columnSpan is what ColumnPositionCalculator
 * reads to decide how many columns an item takes.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.text.SpannableString
import fi.selbenix.common.appconfig.n3k.Binding
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.PositionSwitch
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle

/** A sized item of a layout, before it is positioned. Sizes are in dp. */
sealed class DisplayItem {
    /**
     * Passed through from construction unchanged; only Spacer fixes it, to null.
     */
    abstract val tapTarget: Any?

    /** The id of the spec node the item came from. */
    abstract val nodeId: String?

    /** The item's own size, when it has one before placement. */
    abstract val nodeSize: Size?

    /** The item cut to at most [maxHeight]. */
    abstract fun limitHeight(maxHeight: Double): DisplayItem

    data class Image(
        val backgroundColor: DisplayColorVariants,
        val imageContent: ImageContent,
        val id: String?,
        val midY: ExpressionTreeNode?,
        val mode: ImageNode.Mode,
        val imageCrop: ImageNode.Crop,
        val padding: EdgeInsets,
        val positionSwitch: List<PositionSwitch>?,
        val size: Size,
        val sizeParameters: Map<String, String>?,
        override val tapTarget: Any?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
        val isFallback: Boolean = false,
    ) : DisplayItem() {
        /**
         * Alias of imageContent: either a drawable already in memory or a URL.
         */
        val content: ImageContent
            get() = imageContent

        /** The placeholder drawable when the item shows the node's fallback image. */
        val image: Drawable?
            get() = if (isFallback) (imageContent as? ImageContent.Image)?.image else null

        override val nodeId: String? get() = id
        override val nodeSize: Size get() = size
        /**
         * Keeps the width and replaces the height, e.g. size 100x80 with maxHeight 60 gives
         * 100x60.
         */
        override fun limitHeight(maxHeight: Double): DisplayItem = copy(size = Size(size.width, maxHeight))

        /**
         * Sealed, so a when over it covers both sources without an else branch.
         */
        sealed class ImageContent {
            data class Image(val image: Drawable) : ImageContent()
            data class URL(val url: java.net.URL) : ImageContent()
        }
    }

    /**
     * A text run carried both as a plain string and as spans, with the font's ascent and descent
     * kept for placing baselines.
     */
    data class Text(
        val backgroundColor: DisplayColorVariants,
        val id: String?,
        val firstBaseline: ExpressionTreeNode?,
        val font: FontDescriptor,
        val color: DisplayColorVariants,
        val lineHeightMultiplier: Double,
        val lineSpacing: Double,
        val midY: ExpressionTreeNode?,
        val padding: EdgeInsets,
        val positionSwitch: List<PositionSwitch>?,
        val size: Size,
        override val tapTarget: Any?,
        val text: String,
        val attributedText: SpannableString,
        val ascent: Double,
        val descent: Double,
        val positionX: ExpressionTreeNode?,
        val positionY: ExpressionTreeNode?,
    ) : DisplayItem() {
        /**
         * These aliases return the constructor properties unchanged, so callers may use either
         * name.
         */
        val x: ExpressionTreeNode? get() = positionX
        val y: ExpressionTreeNode? get() = positionY
        val foregroundColor: DisplayColorVariants get() = color
        val fontDescriptor: FontDescriptor get() = font
        val spannableString: SpannableString get() = attributedText

        /** Distance from the top of the item (padding included) to the first baseline. */
        val textFirstBaseline: Double get() = padding.top + ascent

        override val nodeId: String? get() = id
        override val nodeSize: Size get() = size
        /**
         * Same rule as the other variants: width kept, height replaced by maxHeight.
         */
        override fun limitHeight(maxHeight: Double): DisplayItem = copy(size = Size(size.width, maxHeight))
    }

    /**
     * A filled box whose fill is a solid colour or a gradient, placed by the same x, y and midY
     * expressions as an image.
     */
    data class Rectangle(
        val background: Background,
        val id: String?,
        val midY: ExpressionTreeNode?,
        val positionSwitch: List<PositionSwitch>?,
        val size: Size,
        override val tapTarget: Any?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    ) : DisplayItem() {
        override val nodeId: String? get() = id
        override val nodeSize: Size get() = size
        override fun limitHeight(maxHeight: Double): DisplayItem = copy(size = Size(size.width, maxHeight))

        /**
         * Sealed, so a renderer's when over the fill covers both kinds without an else branch.
         */
        sealed class Background {
            data class Color(val color: DisplayColorVariants) : Background()
            data class Gradient(val gradient: DisplayGradient) : Background()
        }
    }

    /**
     * A container whose content holds nested items and whose own width and height stay optional;
     * ColumnPositionCalculator clamps columnSpan to between 1 and the screen's column count before
     * using it.
     */
    data class Styling(
        val backgroundColor: DisplayColorVariants,
        val bindings: List<Binding>,
        val cornerRadius: Double,
        val content: List<DisplayItem>,
        val columnSpan: Int,
        val float: String?,
        val height: Double?,
        val id: String?,
        val listLayoutStyle: NewsListCellLayoutStyle?,
        val maxY: ExpressionTreeNode?,
        val minHeight: ExpressionTreeNode?,
        val padding: EdgeInsets,
        val positionSwitch: List<PositionSwitch>?,
        val shadow: DisplayShadow?,
        val squeezeOrder: List<String>,
        override val tapTarget: Any?,
        val width: Double?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    ) : DisplayItem() {
        val children: List<DisplayItem> get() = content

        override val nodeId: String? get() = id
        /**
         * A size exists only once height is known, and a missing width then counts as 0.0, e.g.
         * height 50 with no width gives 0x50, while no height gives null.
         */
        override val nodeSize: Size? get() = height?.let { Size(width ?: 0.0, it) }
        /**
         * Sets only the height; width and children stay as they are.
         */
        override fun limitHeight(maxHeight: Double): DisplayItem = copy(height = maxHeight)
    }

    /**
     * Has no id, size or tap target; limiting its height returns the same singleton.
     */
    object Spacer : DisplayItem() {
        override val tapTarget: Any? get() = null
        override val nodeId: String? get() = null
        override val nodeSize: Size? get() = null
        override fun limitHeight(maxHeight: Double): DisplayItem = this
    }
}
