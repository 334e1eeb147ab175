/*
 * Builds all text styles and colours of one kind of news list cell once, when it is constructed
 * from its configuration. Each text style gets a typeface lambda rather than a Typeface, so no
 * font file is read while the style is built. The custom top padding of the first row is optional
 * and is marked by a sentinel value in the configuration.
 */
package fi.selbenix.maggio.library.news.styles

import android.graphics.Typeface
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.TextViewStyleConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListCellStyleConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle

/**
 * The text styles and colours of one kind of news list cell, made from its configuration. Fonts
 * come from the asset pack's font files, else from the system by name.
 */
class NewsListCellStyle(configuration: NewsListCellStyleConfiguration) {
    val feedTitleStyle: TextViewStyle = textViewStyle(configuration.feedTitle)
    val listGroupTitleStyle: TextViewStyle = textViewStyle(configuration.listGroupTitle)
    val sectionDividerTitleStyle: TextViewStyle = textViewStyle(configuration.sectionDividerTitle)
    val statusLabelStyle: TextViewStyle = textViewStyle(configuration.statusLabel)
    val statusLabelOverlayStyle: TextViewStyle = textViewStyle(configuration.statusLabelOverlay)
    val listItemTitleStyle: TextViewStyle = textViewStyle(configuration.listItemTitle)
    val listItemDateStyle: TextViewStyle = textViewStyle(configuration.listItemDate)
    val kickerStyle: TextViewStyle = textViewStyle(configuration.kicker)
    val titleStyle: TextViewStyle = textViewStyle(configuration.title)
    val bylineStyle: TextViewStyle = textViewStyle(configuration.byline)
    val dateStyle: TextViewStyle = textViewStyle(configuration.date)
    val summaryStyle: TextViewStyle = textViewStyle(configuration.summary)
    val sectionDividerBackgroundColor: Int = configuration.sectionDividerBackgroundColor
    val visualBackgroundColor: Int = configuration.backgroundColor
    /**
     * Int.MIN_VALUE means no custom padding; any other value counts as set, including 0 or a
     * negative one. For example, a configured 12 gives true and 12f, while MIN_VALUE gives false
     * and 0f.
     */
    val needsToUseCustomTopPaddingOnFirstRow: Boolean = configuration.firstRowPaddingTop != Int.MIN_VALUE
    val firstRowPaddingTop: Float = if (needsToUseCustomTopPaddingOnFirstRow) configuration.firstRowPaddingTop.toFloat() else 0f
    val noAccessItemAsset: String? = configuration.noAccessItemAsset

    private companion object {
        /**
         * fontName is captured in the lambda passed to TextViewStyle, so no typeface is created
         * when this style is made.
         */
        fun textViewStyle(configuration: TextViewStyleConfiguration) = TextViewStyle(
            { typeface(configuration.fontName) },
            configuration.fontSize,
            configuration.lineHeightMode,
            configuration.color,
            configuration.uppercase,
        )

        fun typeface(fontName: String): Typeface {
            // An asset pack font file is used first. With no asset pack, or no file for that name,
            // Typeface.create looks up a system family by the same name.
            val file = AssetPackHolder.assetPack?.fontFile(fontName)
            return if (file != null) Typeface.createFromFile(file) else Typeface.create(fontName, Typeface.NORMAL)
        }
    }
}
