/*
 * Turns an app configuration JSON string into settings written onto a caller-supplied AppConfig:
 * colors, tab bar text styles, news feed settings, per-tab news list and article display settings,
 * special-tab pinning and bottom tab bar options. The public parse method runs a fixed sequence of
 * private steps. Each step reads part of the JSON and assigns AppConfig properties, and later
 * steps read what earlier ones stored. Layered settings come from merging JSON objects, so a more
 * specific source (a tab, a named cell style) overrides a broader one (the app news block, the
 * common style, a built-in default string). Colors arrive as 6-digit rrggbb or 8-digit rrggbbaa
 * hex without '#' and become Android color ints; a missing key falls back to a resource color or a
 * fixed value.
 */
package fi.selbenix.maggio.library.io

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import fi.kymensanomat.android.R
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.ArticleCloseMode
import fi.selbenix.maggio.library.model.CmpConfig
import fi.selbenix.maggio.library.model.LineHeightMode
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TextViewStyleConfiguration
import fi.selbenix.maggio.library.news.NewsConfig
import fi.selbenix.maggio.library.news.RemoteArticlesConfig
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListCellStyleConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsListDisplayConfiguration
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.ReaderColorConfiguration
import fi.selbenix.maggio.library.ui.config.colors.TabBarColorConfiguration
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle
import fi.selbenix.maggio.library.ui.view.styles.TypefaceFactory
import java.net.URL
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the Context, used to resolve resource colors through ContextCompat.getColor, plus a
 * constant default string. No parse result is kept in the parser; everything goes into the
 * AppConfig passed to parse.
 */
class AppConfigParser(private val context: Context)  {

    /**
     * Reads a required string and rewrites it into the '#'-prefixed form Color.parseColor accepts;
     * JSONObject.getString throws if the key is absent. Six digits only get the prefix. Eight
     * digits are treated as rrggbbaa, and the last two characters move to the front to give
     * Android's aarrggbb.
     */
    private fun getColorString(key: String, json: JSONObject): String {
        val colorString = json.getString(key)
        return when {
            // For example "1a2b3c" becomes "#1a2b3c", and "11223344" becomes "#44112233".
            colorString.length == 6 -> "#$colorString"
            (colorString.length == 8) -> {
                // Android values are in format aarrggbb, when CSS hex values are rrggbbaa
                "#${colorString.takeLast(2)}${colorString.dropLast(2)}"
            }
            else -> {
                // Any other length, such as a 3-digit value, is logged and replaced by "#000000"
                // instead of throwing. The characters themselves are not checked here, so non-hex
                // content of a supported length still fails later in Color.parseColor.
                Log.warn("color not supported = $colorString")
                "#000000"
            }
        }
    }

    /**
     * An absent key returns defaultValue untouched. A present key goes through getColorString and
     * Color.parseColor, so a present value with non-hex characters throws instead of falling back.
     */
    private fun getColorWithFallBack(key: String, json: JSONObject, defaultValue: Int): Int {
        return (if (json.has(key)) Color.parseColor(getColorString(key, json)) else defaultValue)
    }

    /**
     * Returns null for a null object or a missing key. A present key holding a non-array value
     * still throws from JSONObject.getJSONArray. parse uses the null result to stop before any
     * tab-related step.
     */
    private fun getJSONArray(key: String, json: JSONObject?): JSONArray? {
        return when {
            json == null -> null
            json.has(key) -> json.getJSONArray(key)
            else -> null
        }
    }

    /**
     * Same null rules as getJSONArray but for objects, which lets lookups chain through optional
     * levels. getJSONObject("news_list_config", getJSONObject("news_feed_config", tab)) yields
     * null if either level is missing, instead of throwing.
     */
    private fun getJSONObject(key: String, json: JSONObject?): JSONObject? {
        return when {
            json == null -> null
            json.has(key) -> json.getJSONObject(key)
            else -> null
        }
    }

    /**
     * Returns null for an absent key, which keeps an unset color distinct from every real color
     * int, including 0.
     */
    private fun getOptColor(key: String, json: JSONObject): Int? {
        return (if (json.has(key)) Color.parseColor(getColorString(key, json)) else null)
    }

    /**
     * The three reserved tab names that parseTabConfigs removes from the tab list and turns into
     * SpecialTabsConfiguration pinning values. Matching is exact and case-sensitive.
     */
    private fun isSpecialTab(name: String): Boolean {
        return arrayListOf("_bookmarks_", "_downloads_", "_settings_").contains(name)
    }

    /**
     * Deep-merges two objects, and dictTop wins. Every key from either side appears once in the
     * result, and a top value replaces the bottom one. The two are merged recursively only where
     * the top value is itself a JSONObject. Example: top {"a":1,"n":{"x":1}} with bottom
     * {"a":2,"b":3,"n":{"y":2}} gives {"a":1,"b":3,"n":{"x":1,"y":2}}. Arrays and scalars are
     * never combined. Returns null only when both inputs are null.
     */
    private fun mergeJSONDict(dictTop: JSONObject?, dictBottom: JSONObject?): JSONObject? {
        return when {
            dictTop == null && dictBottom == null -> null
            // With one side null, the other object is returned itself, not a copy. None of the
            // callers in this class modify what they get back.
            dictTop == null -> dictBottom
            dictBottom == null -> dictTop
            else -> {
                // Collecting keys in a set writes a key present on both sides only once.
                val mergedKeys: MutableSet<String> = mutableSetOf()
                for (key in dictTop.keys().asSequence()) {
                    mergedKeys.add(key)
                }
                for (key in dictBottom.keys().asSequence()) {
                    mergedKeys.add(key)
                }
                val mergedJSON = JSONObject()
                for (key in mergedKeys) {
                    var topVal = if (dictTop.has(key)) dictTop.get(key) else null
                    val bottomVal = if (dictBottom.has(key)) dictBottom.get(key) else null
                    // topVal is Kotlin null only when the key is missing from dictTop. An explicit
                    // JSON null in dictTop is JSONObject.NULL, a non-null object, so it is kept
                    // and hides the bottom value.
                    if (topVal != null) {
                        if (topVal::class == JSONObject::class && bottomVal != null) {
                            topVal = mergeJSONDict(topVal as JSONObject, bottomVal as JSONObject)
                        }
                        mergedJSON.put(key, topVal)
                    } else {
                        // Reached only for keys found solely in dictBottom, so bottomVal is never
                        // null here.
                        mergedJSON.put(key, bottomVal)
                    }
                }
                mergedJSON
            }
        }
    }

    /**
     * Builds one NewsArticlesDisplayConfiguration from json layered over fallbackJson, with json
     * winning on shared keys. Values start at resource or fixed defaults and are overwritten only
     * by keys that exist. The article_browser_* colors can sit at the top level or inside
     * article_display. The close mode, article counter, zoom flag and paymeter colors are read
     * only from article_display. With both inputs null, the defaults are returned unchanged.
     */
    private fun parseArticlesDisplayConfig(json: JSONObject?, fallbackJson: JSONObject?
    ): NewsArticlesDisplayConfiguration {
        // Paymeter colors default to resource colors and stay ints throughout. The browser colors
        // below stay hex strings until the constructor call.
        var paymeterBackgroundColor = ContextCompat.getColor(context,
            R.color.m_paywall_meter_strip_background
        )
        var paymeterTextColor = ContextCompat.getColor(context, R.color.m_paywall_meter_strip_text)

        var showArticleCounter = false
        var articleBrowserTintColor = "#000000"
        var articleBrowserForegroundColor = "#4A4A4A"
        var articleBrowserDividerColor = "#EBEBEB"
        var articleCloseMode = ArticleCloseMode.CLOSE_BUTTON.value
        var allowWebViewUserZoom = false

        // The block runs only when the merge is non-null, that is, when at least one input exists.
        mergeJSONDict(json, fallbackJson)?.also { j ->
            if(j.has("article_browser_tint_color")) {
                articleBrowserTintColor = getColorString("article_browser_tint_color", j)
            }
            if(j.has("article_browser_foreground_color")) {
                articleBrowserForegroundColor = getColorString("article_browser_foreground_color", j)
            }
            if(j.has("article_browser_divider_color")) {
                articleBrowserDividerColor = getColorString("article_browser_divider_color", j)
            }

            // Read after the top-level keys, so a browser color inside article_display overrides
            // the same key at the top level of the merged object.
            if(j.has("article_display")) {
                val articleDisplayJson = j.getJSONObject("article_display")
                articleDisplayJson.takeIf { it.has("article_close_mode") }
                    ?.getString("article_close_mode")?.also {
                        // The string is upper-cased with Locale.ROOT before valueOf, so
                        // "close_button" selects CLOSE_BUTTON whatever the device locale. An
                        // unknown name throws, is logged, and leaves the CLOSE_BUTTON default in
                        // place. The enum's value is stored, not the enum itself.
                        try {
                            articleCloseMode = ArticleCloseMode.valueOf(it.uppercase(Locale.ROOT)).value
                        } catch (e: Exception){
                            Log.warn("article_close_mode = $it not supported")
                        }
                    }
                // getBoolean throws on a non-boolean value, which ends the whole parse in the
                // catch of parse. The zoom flag below uses optBoolean and falls back to false
                // instead.
                showArticleCounter = if(articleDisplayJson.has("show_article_counter")) {
                    articleDisplayJson.getBoolean("show_article_counter")
                } else {
                    false
                }
                allowWebViewUserZoom = articleDisplayJson.optBoolean("webview_allow_user_zoom", false)
                // Each paymeter color keeps its resource default when its key is missing, because
                // the current value is passed as the fallback.
                paymeterBackgroundColor= getColorWithFallBack(
                    "paymeter_background_color", articleDisplayJson, paymeterBackgroundColor
                )
                paymeterTextColor = getColorWithFallBack(
                    "paymeter_text_color", articleDisplayJson, paymeterTextColor
                )
                if(articleDisplayJson.has("article_browser_tint_color")) {
                    articleBrowserTintColor = getColorString(
                        "article_browser_tint_color", articleDisplayJson
                    )
                }
                if(articleDisplayJson.has("article_browser_foreground_color")) {
                    articleBrowserForegroundColor = getColorString(
                        "article_browser_foreground_color", articleDisplayJson
                    )
                }
                if(articleDisplayJson.has("article_browser_divider_color")) {
                    articleBrowserDividerColor = getColorString(
                        "article_browser_divider_color", articleDisplayJson
                    )
                }


            }
        }
        // Browser colors become ints only here. Each string is either a fixed literal or the
        // output of getColorString, so only non-hex characters can make parseColor throw.
        return NewsArticlesDisplayConfiguration(
            Color.parseColor(articleBrowserTintColor),
            Color.parseColor(articleBrowserForegroundColor),
            Color.parseColor(articleBrowserDividerColor),
            showArticleCounter,
            paymeterBackgroundColor,
            paymeterTextColor,
            articleCloseMode,
            allowWebViewUserZoom
        )
    }

    /**
     * Turns one fully merged cell-style object into a NewsListCellStyleConfiguration. Most keys
     * use throwing getters (getString, getDouble, getColorString), so the object must contain
     * every font name, size and color read below. The caller provides that by merging each style
     * over "common" and the built-in defaults. Only first_row_padding_top,
     * status_label_overlay_font_size, uppercase_kicker, no_access_item_asset and label_line_height
     * are optional. Sizes are read as doubles and narrowed to Float, so 18 becomes 18.0f.
     */
    private fun parseCellStyle(json: JSONObject): NewsListCellStyleConfiguration {

        val cellBackgroundColor = Color.parseColor(getColorString("background_color", json))
        // A missing key gives Int.MIN_VALUE, a value no real padding takes, so an explicit 0 stays
        // distinguishable from a missing key.
        val firstRowPaddingTop = json.optInt("first_row_padding_top", Int.MIN_VALUE)
        val feedTitleFontName = json.getString("feed_title_font_name")
        val feedTitleFontSize = json.getDouble("feed_title_font_size").toFloat()
        val feedTitleColor = Color.parseColor(getColorString("feed_title_color", json))
        val titleFontName = json.getString("title_font_name")
        val titleFontSize = json.getDouble("title_font_size").toFloat()
        val titleColor = Color.parseColor(getColorString("title_color", json))
        val dateFontName = json.getString("date_font_name")
        val dateFontSize = json.getDouble("date_font_size").toFloat()
        val dateColor = Color.parseColor(getColorString("date_color", json))
        val summaryFontName = json.getString("summary_font_name")
        val summaryFontSize = json.getDouble("summary_font_size").toFloat()
        val summaryColor = Color.parseColor(getColorString("summary_color", json))
        val kickerFontName = json.getString("kicker_font_name")
        val kickerFontSize = json.getDouble("kicker_font_size").toFloat()
        val kickerColor = Color.parseColor(getColorString("kicker_color", json))
        val statusLabelFontName = json.getString("status_label_font_name")
        val statusLabelFontSize = json.getDouble("status_label_font_size").toFloat()
        val statusLabelColor = Color.parseColor(getColorString("status_label_color", json))
        // Falls back to the status label size. Default "bigRegularImage" has no overlay key, so it
        // takes the status_label_font_size of 14 it inherits from common.
        val statusLabelOverlayFontSize = json.optDouble("status_label_overlay_font_size", statusLabelFontSize.toDouble()).toFloat()
        // True when the key is absent or its integer value is exactly 1. Any other number, such as
        // 0 or 2, turns upper-casing off.
        val shouldUppercaseKicker =
            !json.has("uppercase_kicker") || json.getInt("uppercase_kicker") == 1

        val bylineFontName = json.getString("byline_font_name")
        val bylineFontSize = json.getDouble("byline_font_size").toFloat()
        val bylineColor = Color.parseColor(getColorString("byline_color", json))

        val listGroupTitleFontName = json.getString("list_group_title_font_name")
        val listGroupTitleFontSize = json.getDouble("list_group_title_font_size").toFloat()
        val listGroupTitleColor = Color.parseColor(getColorString("list_group_title_color", json))

        val listItemDateFontName = json.getString("list_item_date_font_name")
        val listItemDateFontSize = json.getDouble("list_item_date_font_size").toFloat()
        val listItemDateColor = Color.parseColor(getColorString("list_item_date_color", json))

        val listItemTitleFontName = json.getString("list_item_title_font_name")
        val listItemTitleFontSize = json.getDouble("list_item_title_font_size").toFloat()
        val listItemTitleColor = Color.parseColor(getColorString("list_item_title_color", json))

        val sectionDividerTitleFontName = json.getString("section_divider_title_font_name")
        val sectionDividerTitleFontSize = json.getDouble("section_divider_title_font_size").toFloat()
        val sectionDividerTitleColor = Color.parseColor(getColorString("section_divider_title_color", json))

        // optString with a null fallback gives null when the key is missing, so the asset stays
        // optional.
        val noAccessItemAsset = json.optString("no_access_item_asset", null)

        // One line-height mode applies to every text style in the cell. Only the exact string
        // "font" gives FONT; absence or any other value gives DEFAULT.
        val lineHeightMode = when {
            !json.has("label_line_height") -> LineHeightMode.DEFAULT
            (json.getString("label_line_height") == "font") -> LineHeightMode.FONT
            else -> LineHeightMode.DEFAULT
        }

        val feedTitle = TextViewStyleConfiguration(
            feedTitleFontName,
            feedTitleFontSize,
            lineHeightMode,
            feedTitleColor
        )
        val title = TextViewStyleConfiguration(
            titleFontName,
            titleFontSize,
            lineHeightMode,
            titleColor
        )
        val date = TextViewStyleConfiguration(
            dateFontName,
            dateFontSize,
            lineHeightMode,
            dateColor
        )
        val summary = TextViewStyleConfiguration(
            summaryFontName,
            summaryFontSize,
            lineHeightMode,
            summaryColor
        )
        // The kicker takes its fifth argument from uppercase_kicker. The status label, overlay and
        // section divider title pass true in that slot, the byline passes false, and the remaining
        // styles omit it.
        val kicker = TextViewStyleConfiguration(
            kickerFontName,
            kickerFontSize,
            lineHeightMode,
            kickerColor,
            shouldUppercaseKicker,
        )
        val statusLabel = TextViewStyleConfiguration(
            statusLabelFontName,
            statusLabelFontSize,
            lineHeightMode,
            statusLabelColor,
            true
        )
        // The overlay label has no font-name key of its own. It reuses the status label font,
        // takes its own size, and gets the fixed color value -1 instead of a color read from JSON.
        val statusLabelOverlayFontName = statusLabelFontName
        val statusLabelOverlay = TextViewStyleConfiguration(
            statusLabelOverlayFontName,
            statusLabelOverlayFontSize,
            lineHeightMode,
            -1,
            true
        )
        val byline = TextViewStyleConfiguration(
            bylineFontName,
            bylineFontSize,
            lineHeightMode,
            bylineColor,
            false
        )
        val listGroupTitle = TextViewStyleConfiguration(
            listGroupTitleFontName,
            listGroupTitleFontSize,
            lineHeightMode,
            listGroupTitleColor
        )
        val listItemDate = TextViewStyleConfiguration(
            listItemDateFontName,
            listItemDateFontSize,
            lineHeightMode,
            listItemDateColor
        )
        val listItemTitle = TextViewStyleConfiguration(
            listItemTitleFontName,
            listItemTitleFontSize,
            lineHeightMode,
            listItemTitleColor
        )
        val sectionDividerTitle = TextViewStyleConfiguration(
            sectionDividerTitleFontName,
            sectionDividerTitleFontSize,
            lineHeightMode,
            sectionDividerTitleColor,
            true
        )
        // Read with getColorString like the other colors, so these two keys are required as well;
        // the defaults' common block supplies both.
        val sectionDividerBackgroundColor = Color.parseColor(getColorString("section_divider_background_color", json))
        val featureBackgroundColor = Color.parseColor(getColorString("feature_background_color", json))

        // Arguments are positional, so their order must match the NewsListCellStyleConfiguration
        // constructor. The byline comes after sectionDividerTitle, not next to the other article
        // text styles.
        return NewsListCellStyleConfiguration(
            cellBackgroundColor,
            firstRowPaddingTop,
            sectionDividerBackgroundColor,
            featureBackgroundColor,
            feedTitle,
            title,
            date,
            summary,
            kicker,
            statusLabel,
            statusLabelOverlay,
            listGroupTitle,
            listItemDate,
            listItemTitle,
            sectionDividerTitle,
            byline,
            noAccessItemAsset
        )
    }

    /**
     * Reads the app-wide color set from the top level of the app JSON and assigns
     * config.colorsConfiguration in one constructor call. Each color uses getColorWithFallBack: a
     * missing key falls back to a resource color or to 0, while a present but non-hex value
     * throws. The result nests the tab bar and reader color configurations. parseUIConfiguration
     * reads the tab bar title colors from it afterwards, so this step has to run first.
     */
    private fun parseColorsConfiguration(config: AppConfig, json: JSONObject) {
        // Parse colors

        val newsTitleColor = getColorWithFallBack(
            "news_title_color",
            json,
            ContextCompat.getColor(context, R.color.m_latest_issues_news_title_color)
        )
        val libraryTintColor = getColorWithFallBack(
            "library_tint_color",
            json,
            ContextCompat.getColor(context, R.color.m_default_color_accent)
        )
        // This color and the other keys given 0 below default to 0 instead of a resource color.
        val newsBackgroundColor = getColorWithFallBack("news_background_color", json, 0)
        val thumbnailTitleColor = getColorWithFallBack(
            "thumbnail_title_color",
            json,
            ContextCompat.getColor(context, R.color.m_main_latest_issues_issue_title_color)
        )
        val libraryBackgroundColor = getColorWithFallBack(
            "library_background_color",
            json,
            ContextCompat.getColor(context, R.color.m_window_bg_color)
        )
        val productBackgroundColor = getColorWithFallBack("product_background_color", json, 0)
        val primaryButtonTextColor = getColorWithFallBack(
            "primary_button_text_color",
            json,
            ContextCompat.getColor(context, R.color.m_button_text)
        )
        val primaryButtonTintColor = getColorWithFallBack(
            "primary_button_tint_color",
            json,
            ContextCompat.getColor(context, R.color.m_button_background)
        )
        val purchaseButtonTextColor = getColorWithFallBack(
            "purchase_button_text_color",
            json,
            ContextCompat.getColor(context, R.color.m_special_button_text)
        )
        val purchaseButtonTintColor = getColorWithFallBack(
            "purchase_button_tint_color",
            json,
            ContextCompat.getColor(context, R.color.m_special_button_background)
        )
        val mainIssuesBackgroundColor = getColorWithFallBack(
            "main_issues_background_color",
            json,
            ContextCompat.getColor(context, R.color.m_main_latest_issues_gradient_background_2)
        )
        val secondaryIssuesTitleColor = getColorWithFallBack(
            "secondary_issues_title_color",
            json,
            ContextCompat.getColor(context, R.color.m_secondary_latest_issues_title_color)
        )
        val issueDetailBackgroundColor = getColorWithFallBack("issue_detail_background_color", json, 0)
        val primaryButtonBackgroundColor = getColorWithFallBack("primary_button_background_color", json, 0)
        val purchaseButtonBackgroundColor = getColorWithFallBack("purchase_button_background_color", json, 0)
        val secondaryIssuesBackgroundColor = getColorWithFallBack("secondary_issues_background_color", json, 0)
        // Disabled and highlighted text colors use the same resource defaults as the normal button
        // text colors. When the JSON omits them, all three states share one color.
        val primaryButtonDisabledTextColor = getColorWithFallBack(
            "primary_button_disabled_text_color",
            json,
            ContextCompat.getColor(context, R.color.m_button_text)
        )
        val purchaseButtonDisabledTextColor = getColorWithFallBack(
            "purchase_button_disabled_text_color",
            json,
            ContextCompat.getColor(context, R.color.m_special_button_text)
        )
        val librarySegmentedControlTintColor = getColorWithFallBack(
            "library_segmented_control_tint_color",
            json,
            ContextCompat.getColor(context, R.color.m_default_color_accent)
        )
        val primaryButtonHighlightedTextColor = getColorWithFallBack(
            "primary_button_highlighted_text_color",
            json,
            ContextCompat.getColor(context, R.color.m_button_text)
        )
        val purchaseButtonHighlightedTextColor = getColorWithFallBack(
            "purchase_button_highlighted_text_color",
            json,
            ContextCompat.getColor(context, R.color.m_special_button_text)
        )

        // tab bar colors

        val tabBarBackgroundColor = getColorWithFallBack(
            "tab_bar_background_color",
            json,
            ContextCompat.getColor(context, R.color.m_tab_bar_background)
        )
        // Several tab bar keys share a default resource. Tint and selected title both fall back to
        // m_tab_bar_title, selection view and selected tint to m_tab_bar_indicator, and both
        // unselected keys to m_tab_bar_title_unselected.
        val tabBarTintColor = getColorWithFallBack(
            "tab_bar_tint_color",
            json,
            ContextCompat.getColor(context, R.color.m_tab_bar_title)
        )
        val tabBarSelectionViewColor = getColorWithFallBack(
            "tab_bar_selection_view_color",
            json,
            ContextCompat.getColor(context, R.color.m_tab_bar_indicator)
        )
        val tabBarSelectedItemTitleColor = getColorWithFallBack(
            "tab_bar_selected_item_title_color",
            json,
            ContextCompat.getColor(context, R.color.m_tab_bar_title)
        )
        val tabBarSelectedItemTintColor = getColorWithFallBack(
            "tab_bar_selected_item_tint_color",
            json,
            ContextCompat.getColor(context, R.color.m_tab_bar_indicator)
        )

        val tabBarUnselectedItemTintColor = getColorWithFallBack(
            "tab_bar_unselected_item_tint_color",
            json,
            ContextCompat.getColor(context, R.color.m_tab_bar_title_unselected)
        )
        val tabBarUnselectedItemTitleColor = getColorWithFallBack(
            "tab_bar_unselected_item_title_color",
            json,
            ContextCompat.getColor(context, R.color.m_tab_bar_title_unselected)
        )
        val tabBarSelectionViewBackgroundColor = getColorWithFallBack("tab_bar_selection_view_background_color", json, 0)

        // Multiple gradient support

        val mainIssuesBackgroundGradientColors = ArrayList<Int>()

        // Entries get a "#" prefix directly instead of passing through getColorString, so
        // Color.parseColor reads an 8-digit entry in aarrggbb order.
        if (json.has("main_issues_background_gradient_colors")) {
            val gradientColorsJson = getJSONArray("main_issues_background_gradient_colors", json)

            // A present key holding an empty array yields an empty IntArray. A missing key takes
            // the else branch and yields a one-element array holding 0.
            for (i in 0 until (gradientColorsJson?.length() ?: 0)) {
                mainIssuesBackgroundGradientColors.add(
                    Color.parseColor("#${gradientColorsJson?.getString(i)}")
                )
            }
        } else {
            mainIssuesBackgroundGradientColors.add(0)
        }

        val tabBarColorConfiguration = TabBarColorConfiguration(
            tabBarBackgroundColor,
            tabBarTintColor,
            tabBarSelectionViewColor,
            tabBarSelectedItemTitleColor,
            tabBarSelectedItemTintColor,
            tabBarUnselectedItemTintColor,
            tabBarUnselectedItemTitleColor,
            tabBarSelectionViewBackgroundColor
        )

        // Reader colors come from the nested maggio_reader object of the same JSON. They are built
        // before the constructor call because they are its last argument.
        val readerColorConfiguration = parseReaderColorsConfiguration(json)
        config.colorsConfiguration = AppColorConfiguration(
            newsTitleColor,
            libraryTintColor,
            newsBackgroundColor,
            thumbnailTitleColor,
            libraryBackgroundColor,
            productBackgroundColor,
            primaryButtonTextColor,
            primaryButtonTintColor,
            purchaseButtonTextColor,
            purchaseButtonTintColor,
            mainIssuesBackgroundColor,
            secondaryIssuesTitleColor,
            issueDetailBackgroundColor,
            primaryButtonBackgroundColor,
            purchaseButtonBackgroundColor,
            secondaryIssuesBackgroundColor,
            primaryButtonDisabledTextColor,
            purchaseButtonDisabledTextColor,
            librarySegmentedControlTintColor,
            primaryButtonHighlightedTextColor,
            purchaseButtonHighlightedTextColor,
            mainIssuesBackgroundGradientColors.toIntArray(),
            tabBarColorConfiguration,
            readerColorConfiguration
        )
    }

    /**
     * Builds config.newsConfig from the app's "news" object. With no such object it returns and
     * leaves config.newsConfig untouched, and parseTabConfigs then passes whatever that property
     * holds to parseTabEntitlements.
     */
    private fun parseNewsConfig(config: AppConfig, newsJson: JSONObject?) {
        if (newsJson == null) return

        // Remote articles exist only when articles_base_url is present; otherwise
        // RemoteArticlesConfig is null.
        val remoteArticlesConfig = if (newsJson.has("articles_base_url")) {
            val articlesBaseUrl = newsJson.getString("articles_base_url")
            // java.net.URL throws MalformedURLException for an unparsable string. That ends the
            // whole parse in the catch of parse, after colors and UI settings were already stored.
            val url = URL(articlesBaseUrl)
            // Passing null as json makes the merge return newsJson itself, so the article_display
            // and top-level article_browser_* keys of the news object are read here.
            var articlesDisplayConfiguration =  parseArticlesDisplayConfig(null, newsJson)
            // When default_browser_colors exists, it replaces all three browser colors. Each key
            // present there wins, and each key absent there falls back to a fixed literal, not to
            // the value parsed just above. The rebuilt object copies the other five fields from
            // the first result.
            if(newsJson.has("default_browser_colors")) {
                val jsonBrowserColors = newsJson.getJSONObject("default_browser_colors")
                val articleBrowserTintColor = if(jsonBrowserColors.has("article_browser_tint_color")) {
                    getColorString("article_browser_tint_color", jsonBrowserColors)
                } else {
                    "#000000"
                }
                val articleBrowserForegroundColor = if(jsonBrowserColors.has("article_browser_foreground_color")) {
                    getColorString("article_browser_foreground_color", jsonBrowserColors)
                } else {
                    "#4A4A4A"

                }
                val articleBrowserDividerColor = if(jsonBrowserColors.has("article_browser_divider_color")) {
                    getColorString("article_browser_divider_color", jsonBrowserColors)
                } else {
                    "#EBEBEB"
                }
                articlesDisplayConfiguration = NewsArticlesDisplayConfiguration(
                    Color.parseColor(articleBrowserTintColor),
                    Color.parseColor(articleBrowserForegroundColor),
                    Color.parseColor(articleBrowserDividerColor),
                    articlesDisplayConfiguration.showArticleCounter,
                    articlesDisplayConfiguration.paymeterBackgroundColor,
                    articlesDisplayConfiguration.paymeterTextColor,
                    articlesDisplayConfiguration.articleCloseModeRawValue,
                    articlesDisplayConfiguration.allowWebViewUserZoom
                )
            }
            RemoteArticlesConfig(
                url,
                articlesDisplayConfiguration
            )
        } else {
            null
        }

        val linkIdExtractorJs = newsJson.optString("articles_link_id_extractor_js", null)
        // Defaults to "wifi". The string is upper-cased with Locale.ROOT and looked up with
        // valueOf, so "Wifi" maps to WIFI, and an unknown name is logged and also becomes WIFI.
        val offlineDownloadMode = newsJson.optString("default_offline_download_mode", "wifi").let {
            try {
                NewsOfflineDownloadMode.valueOf(it.uppercase(Locale.ROOT))
            } catch (e: Exception) {
                Log.warn("offline download mode not supported, default set to WIFI")
                NewsOfflineDownloadMode.WIFI
            }
        }
        // Null when the key is absent, and an empty list for an empty array. parseTabEntitlements
        // falls back to this value for tabs that define no list of their own.
        val accessEntitlements = newsJson.optJSONArray("access_entitlements")?.let {
            ArrayList<String>().also { l ->
                for (i in 0 until it.length()) {
                    l.add(it.getString(i))
                }
            }
        }
        // Stored as the raw string, null when absent; nothing in this class evaluates it, and the
        // same holds for linkIdExtractorJs above.
        val feedFilterFunction = newsJson.optString("feed_filter_function", null)
        config.newsConfig = NewsConfig(
            remoteArticlesConfig,
            offlineDownloadMode,
            linkIdExtractorJs,
            feedFilterFunction,
            accessEntitlements
        )
    }

    /**
     * Turns a merged display_config object into a NewsListDisplayConfiguration, or returns null
     * when there is none. Every named cell style is layered over the "common" style, named values
     * winning, and then parsed. For example, "compact" sets title_font_size 16, so its title uses
     * 16 while its colors and font names still come from common. list_layout_type and
     * show_section_titles are required and throw when missing.
     */
    private fun parseNewsDisplayConfiguration(displayJson: JSONObject?
    ): NewsListDisplayConfiguration? {
        if (displayJson == null) return null

        val layoutType = displayJson.getString("list_layout_type")
        val showSectionTitles = displayJson.getBoolean("show_section_titles")

        // Defaults to 0 when absent, the same default used for background colors in
        // parseColorsConfiguration.
        val listBackgroundColor =
            if (displayJson.has("list_background_color")) {
                Color.parseColor(getColorString("list_background_color", displayJson))
            } else {
                0
            }
        val displayFullWidthImages =
            displayJson.optBoolean("display_full_width_images_in_small_items_single_column", false)

        // A missing cell_styles object or named style gives null, and mergeJSONDict then returns
        // common alone. A style absent from every layer, such as fullWidthTextRegular in the
        // defaults, inherits common unchanged.
        val cellStylesJson= getJSONObject("cell_styles", displayJson)

        // JSON merged dictionaries start

        val commonJson = getJSONObject("common", cellStylesJson)
        val compactJson=  mergeJSONDict(getJSONObject("compact", cellStylesJson), commonJson)
        val regularJson = mergeJSONDict(getJSONObject("regular", cellStylesJson), commonJson)

        val bigSuperwideImageJson= mergeJSONDict(getJSONObject("bigSuperwideImage", cellStylesJson), commonJson)
        val bigSuperwideNoImageJson= mergeJSONDict(getJSONObject("bigSuperwideNoImage", cellStylesJson), commonJson)
        val bigRegularImageJson= mergeJSONDict(getJSONObject("bigRegularImage", cellStylesJson), commonJson)
        val bigRegularNoImageJson= mergeJSONDict(getJSONObject("bigRegularNoImage", cellStylesJson), commonJson)
        val bigCompactImageJson= mergeJSONDict(getJSONObject("bigCompactImage", cellStylesJson), commonJson)
        val bigCompactNoImageJson= mergeJSONDict(getJSONObject("bigCompactNoImage", cellStylesJson), commonJson)

        val smallCompactJson= mergeJSONDict(getJSONObject("smallCompact", cellStylesJson), commonJson)
        val smallCompactNoImageJson=  mergeJSONDict(getJSONObject("smallCompactNoImage", cellStylesJson), commonJson)
        val smallRegularJson =  mergeJSONDict(getJSONObject("smallRegular", cellStylesJson), commonJson)
        val smallSuperwideJson =  mergeJSONDict(getJSONObject("smallSuperwide", cellStylesJson), commonJson)

        val featuredCompactJson =  mergeJSONDict(getJSONObject("featuredCompact", cellStylesJson), commonJson)
        val featuredRegularJson =  mergeJSONDict(getJSONObject("featuredRegular", cellStylesJson), commonJson)
        val featuredSuperwideJson =  mergeJSONDict(getJSONObject("featuredSuperwide", cellStylesJson), commonJson)

        val smallGroupItemCompactJson =  mergeJSONDict(getJSONObject("smallGroupItemCompact", cellStylesJson), commonJson)
        val smallGroupItemRegularJson =  mergeJSONDict(getJSONObject("smallGroupItemRegular", cellStylesJson), commonJson)
        val smallGroupItemSuperwideJson =  mergeJSONDict(getJSONObject("smallGroupItemSuperwide", cellStylesJson), commonJson)

        val fullWidthTextCompactJson =  mergeJSONDict(getJSONObject("fullWidthTextCompact", cellStylesJson), commonJson)
        val fullWidthTextRegularJson =  mergeJSONDict(getJSONObject("fullWidthTextRegular", cellStylesJson), commonJson)
        val fullWidthTextSuperwideJson =  mergeJSONDict(getJSONObject("fullWidthTextSuperwide", cellStylesJson), commonJson)

        val smallLeftRightImageCompactJson =  mergeJSONDict(getJSONObject("smallLeftRightImageCompact", cellStylesJson), commonJson)
        val smallLeftRightImageRegularJson =  mergeJSONDict(getJSONObject("smallLeftRightImageRegular", cellStylesJson), commonJson)
        val smallLeftRightImageSuperwideJson =  mergeJSONDict(getJSONObject("smallLeftRightImageSuperwide", cellStylesJson), commonJson)

        // JSON merged dictionaries end

        val compactStyle               = parseCellStyle(compactJson!!)
        // The !! assertions hold because each value is a merge with commonJson, which is null only
        // when cell_styles or common is missing. parseNewsListConfig always merges the built-in
        // defaults underneath, and those contain both.
        val regularStyle               = parseCellStyle(regularJson!!)
        val bigSuperwideImageStyle     = parseCellStyle(bigSuperwideImageJson!!)
        val bigSuperwideNoImageStyle   = parseCellStyle(bigSuperwideNoImageJson!!)
        val bigRegularImageStyle       = parseCellStyle(bigRegularImageJson!!)
        val bigRegularNoImageStyle     = parseCellStyle(bigRegularNoImageJson!!)
        val bigCompactImageStyle       = parseCellStyle(bigCompactImageJson!!)
        val bigCompactNoImageStyle     = parseCellStyle(bigCompactNoImageJson!!)
        val smallCompactStyle          = parseCellStyle(smallCompactJson!!)
        val smallCompactNoImageStyle   = parseCellStyle(smallCompactNoImageJson!!)
        val smallRegularStyle          = parseCellStyle(smallRegularJson!!)
        val smallSuperwideStyle        = parseCellStyle(smallSuperwideJson!!)

        val featuredCompactStyle       = parseCellStyle(featuredCompactJson!!)
        val featuredRegularStyle       = parseCellStyle(featuredRegularJson!!)
        val featuredSuperwideStyle     = parseCellStyle(featuredSuperwideJson!!)

        val smallGroupItemCompactStyle       = parseCellStyle(smallGroupItemCompactJson!!)
        val smallGroupItemRegularStyle       = parseCellStyle(smallGroupItemRegularJson!!)
        val smallGroupItemSuperwideStyle     = parseCellStyle(smallGroupItemSuperwideJson!!)

        val fullWidthTextCompactStyle       = parseCellStyle(fullWidthTextCompactJson!!)
        val fullWidthTextRegularStyle       = parseCellStyle(fullWidthTextRegularJson!!)
        val fullWidthTextSuperwideStyle     = parseCellStyle(fullWidthTextSuperwideJson!!)

        val smallLeftRightImageCompactStyle       = parseCellStyle(smallLeftRightImageCompactJson!!)
        val smallLeftRightImageRegularStyle       = parseCellStyle(smallLeftRightImageRegularJson!!)
        val smallLeftRightImageSuperwideStyle     = parseCellStyle(smallLeftRightImageSuperwideJson!!)

        // Positional arguments, so the style order must match the NewsListDisplayConfiguration
        // constructor, with displayFullWidthImages last.
        return NewsListDisplayConfiguration(
            layoutType,
            listBackgroundColor,
            showSectionTitles,
            compactStyle,
            regularStyle,
            bigSuperwideImageStyle,
            bigSuperwideNoImageStyle,
            bigRegularImageStyle,
            bigRegularNoImageStyle,
            bigCompactImageStyle,
            bigCompactNoImageStyle,
            smallCompactStyle,
            smallCompactNoImageStyle,
            smallRegularStyle,
            smallSuperwideStyle,
            featuredCompactStyle,
            featuredRegularStyle,
            featuredSuperwideStyle,
            smallGroupItemCompactStyle,
            smallGroupItemRegularStyle,
            smallGroupItemSuperwideStyle,
            fullWidthTextCompactStyle,
            fullWidthTextRegularStyle,
            fullWidthTextSuperwideStyle,
            smallLeftRightImageCompactStyle,
            smallLeftRightImageRegularStyle,
            smallLeftRightImageSuperwideStyle,
            displayFullWidthImages
        )
    }

    /**
     * Produces one tab's news list configuration from three display_config layers. Here
     * fallbackJson is the higher-priority layer, the reverse of parseArticlesDisplayConfig. The
     * merge is recursive, so a layer may set one key inside one cell style, such as only
     * title_font_size of "regular", and inherit every other value from the layers beneath.
     */
    private fun parseNewsListConfig(json: JSONObject?, fallbackJson: JSONObject?
    ): NewsListConfiguration {
        val displayConfigJson = getJSONObject("display_config", json)
        // The default string is parsed again on every call, so each tab merges against a fresh
        // object.
        val defaultNewsListDisplayConfig = JSONObject(this.defaultNewsListDisplayConfig)
        val defaultDisplayConfigJson = defaultNewsListDisplayConfig.getJSONObject("display_config")
        // the display config of fallbackJson overrides the one of json, which overrides the defaults
        val mergedJson = mergeJSONDict(
            getJSONObject("display_config", fallbackJson),
            mergeJSONDict(
                displayConfigJson,
                defaultDisplayConfigJson
            )
        )
        val displayConfig = parseNewsDisplayConfiguration(mergedJson)
        // Never null here: the defaults always supply a display_config, so the merge and
        // parseNewsDisplayConfiguration both return non-null.
        return NewsListConfiguration(displayConfig!!)
    }

    /**
     * Reads one reader color: active_spread_tint_color inside maggio_reader. It falls back to the
     * spread selection frame resource color when the object or the key is missing.
     */
    private fun parseReaderColorsConfiguration(json: JSONObject): ReaderColorConfiguration {
        val spreadSelectionFrameColor = ContextCompat.getColor(context, R.color.m_spread_selection_frame_color)
        val activeSpreadTintColor = if (json.has("maggio_reader")) {
            val maggioReaderJson = json.getJSONObject("maggio_reader")
            if (maggioReaderJson.has("active_spread_tint_color")) {
                getColorWithFallBack(
                    "active_spread_tint_color",
                    maggioReaderJson,
                    ContextCompat.getColor(context, R.color.m_spread_selection_frame_color)
                )
            } else {
                spreadSelectionFrameColor
            }
        } else {
            spreadSelectionFrameColor
        }
        return ReaderColorConfiguration(activeSpreadTintColor)
    }

    /**
     * Sets two settings from the top level of the app JSON. When hide_news_download_settings is
     * missing, the settings are hidden exactly when config.hasDedicatedNewsTabs() returns false.
     * parse calls this after parseTabConfigs, so that question is asked of the config with special
     * tabs already removed.
     */
    private fun parseSettings(config: AppConfig, json: JSONObject) {

        config.shouldHideNewsDownloadSettings = if(json.has("hide_news_download_settings")){
            json.getBoolean("hide_news_download_settings")
        } else {
            !config.hasDedicatedNewsTabs()
        }
        // externalCmpConfigJson is never assigned by this class; its value is whatever AppConfig
        // holds when parse reaches this step.
        config.externalCmpConfig = CmpConfig.fromConfig(config.externalCmpConfigJson)
    }

    /**
     * Rewrites the tab list already stored in config.tabConfigurations. Regular tabs stay in their
     * original order. Each tab with a newsFeedConfig gets its list, article display and
     * entitlement settings from the matching tabs_configuration entry, layered over the app news
     * object. Special tabs are removed from the list and turned into three pinning values. json is
     * the app's news object and may be null.
     */
    private fun parseTabConfigs(
        config: AppConfig,
        json: JSONObject?,
        tabsConfigurationListJson: JSONArray
    ) {

        // keep all tabs that are not _special_ tabs
        val tabConfigurations = mutableListOf<TabConfiguration>()
        // The original array is read before it is replaced below, so both passes work on the full
        // list including special tabs.
        val allTabConfigurations = config.tabConfigurations

        // Index i is the tab's position in tabs_configuration, special tabs included, so each
        // news tab reads its own JSON. Tabs without a newsFeedConfig are kept as they are.
        allTabConfigurations.withIndex().filter { !isSpecialTab(it.value.name) }.forEach { (i, tab) ->
            tabConfigurations.add(tab)
            tab.newsFeedConfig?.also { feed ->
                val tabsConfigJson = tabsConfigurationListJson.getJSONObject(i)
                val newsFeedJson = getJSONObject("news_feed_config", tabsConfigJson)
                val newsListJson = getJSONObject("news_list_config", newsFeedJson)
                val appNewsListJson = getJSONObject("news_list_config", json)
                // The tab's news_list_config goes in as the second argument, which
                // parseNewsListConfig treats as the higher-priority layer.
                feed.listConfiguration = parseNewsListConfig(appNewsListJson, newsListJson)
                // Here the tab's news_feed_config is the first, winning argument, layered over the
                // whole app news object, so article_display set on the tab overrides the one in
                // news.
                feed.articlesDisplayConfiguration =
                    parseArticlesDisplayConfig(newsFeedJson, json)
                // Reads config.newsConfig, which parse fills in parseNewsConfig before calling
                // this method.
                feed.accessEntitlementsList = parseTabEntitlements(
                    config.newsConfig,
                    newsFeedJson
                )
            }
        }

        // From here on, config.tabConfigurations holds only regular tabs.
        config.tabConfigurations = tabConfigurations.toTypedArray()

         // filter all _special_ tabs
        val specialTabConfigurations = mutableListOf<TabConfiguration>()
        for (tab in allTabConfigurations) {
            val name = tab.name
            if (isSpecialTab(name)) {
                specialTabConfigurations.add(tab)
            }
        }

        // Each pinning stays 2 when its special tab is absent. If a name appears more than once,
        // the last occurrence wins.
        var bookmarkPinning = 2
        var downloadsPinning = 2
        var settingsPinning = 2

        for (tab in specialTabConfigurations) {
            // Tabs without a name are skipped.
            val name = tab.name ?: continue
            when (name) {
                "_bookmarks_" -> bookmarkPinning = tab.getPinning()
                "_downloads_" -> downloadsPinning = tab.getPinning()
                "_settings_" -> settingsPinning = tab.getPinning()
            }
        }

        config.specialTabsConfiguration = SpecialTabsConfiguration(
            bookmarkPinning,
            downloadsPinning,
            settingsPinning
        )
    }

    /**
     * Resolves a tab's entitlement list. It returns null when there is no news config, and the
     * app-wide list when the tab has no news_feed_config or no access_entitlements array.
     * Otherwise it returns the tab's own list, which replaces the app list entirely even when
     * empty: app ["a","b"] with tab [] yields an empty list.
     */
    private fun parseTabEntitlements(
        newsConfig: NewsConfig?,
        tabJson: JSONObject?
    ): List<String>? {
        if (newsConfig == null) {
            return null
        }
        if (tabJson == null) {
            return newsConfig.accessEntitlements
        }
        val accessEntitlements = tabJson.optJSONArray("access_entitlements")
        return accessEntitlements?.let {
            ArrayList<String>().also { l ->
                for (i in 0 until it.length()) {
                    l.add(it.getString(i))
                }
            }
        } ?: newsConfig.accessEntitlements
    }

    /**
     * Builds the tab bar layout and title styles from top-level keys, with fixed defaults:
     * selection view height 2, top and bottom padding 20, title size 18. Title colors come from
     * config.colorsConfiguration, so parseColorsConfiguration has to run before this.
     */
    private fun parseUIConfiguration(config: AppConfig, json: JSONObject) {

        val tabBarSelectionViewHeight = json.optInt("tab_bar_selection_view_height", 2)
        val tabBarViewTopPadding = json.optInt("tab_bar_view_top_padding", 20)
        val tabBarViewBottomPadding = json.optInt("tab_bar_view_bottom_padding", 20)

        val selectedItemTitleFontName = json.optString("tab_bar_selected_item_title_font_name", null)
        val selectedItemTitleFontSize = json.optDouble("tab_bar_selected_item_title_font_size", 18.0).toFloat()
        val selectedItemTitleFontWeight = json.optString("tab_bar_selected_item_title_font_weight", null)
        val unselectedItemTitleFontName = json.optString("tab_bar_unselected_item_title_font_name", null)
        val unselectedItemTitleFontSize = json.optDouble("tab_bar_unselected_item_title_font_size", 18.0 ).toFloat()
        val unselectedItemTitleFontWeight = json.optString("tab_bar_unselected_item_title_font_weight", null)
        // Every tab bar title uses DEFAULT line height; there is no JSON key for it.
        var lineHeightMode = LineHeightMode.DEFAULT

        // Typeface creation is wrapped in a lambda, so typefaceWith runs whenever TextViewStyle
        // invokes it. The captured name and weight decide the result.
        val selectedItemTitle = TextViewStyle({ typefaceWith(selectedItemTitleFontName, selectedItemTitleFontWeight) },
                                              selectedItemTitleFontSize,
                                              lineHeightMode,
                                              config.colorsConfiguration.tabBarColorConfiguration.tabBarSelectedItemTitleColor,
                                              false)
        val unselectedItemTitle = TextViewStyle({ typefaceWith(unselectedItemTitleFontName, unselectedItemTitleFontWeight) },
                                                unselectedItemTitleFontSize,
                                                lineHeightMode,
                                                config.colorsConfiguration.tabBarColorConfiguration.tabBarUnselectedItemTitleColor,
                                                false)

        config.appUiConfiguration = AppUiConfiguration(tabBarSelectionViewHeight,
            tabBarViewTopPadding,
            tabBarViewBottomPadding,
            selectedItemTitle,
            unselectedItemTitle)
    }

    /**
     * Sets config.bottomTabBarConfiguration. It uses defaultConfig() when
     * bottom_tab_bar_configuration is missing. Otherwise every field comes from that object alone
     * and is null when its key is absent, so an empty object gives all-null fields, not the
     * defaults.
     */
    private fun parseUiSettings(config: AppConfig, json: JSONObject) {
        if(!json.has("bottom_tab_bar_configuration")) {
             config.bottomTabBarConfiguration = BottomTabBarConfiguration.defaultConfig()
        } else {
            val jsonObject = json.getJSONObject("bottom_tab_bar_configuration")

            val activeIconColor = getOptColor( "active_icon_color", jsonObject)
            val inactiveIconColor = getOptColor("inactive_icon_color", jsonObject)
            val tabFontName = jsonObject.optString("font_name", null)
            // The size is read as a double and narrowed to Float; getDouble throws on a
            // non-numeric value.
            val tabFontSize: Float? = if (jsonObject.has("font_size")) jsonObject.getDouble("font_size").toFloat() else null
            val separatorColor = getOptColor("separator_color", jsonObject)

            val configuration = BottomTabBarConfiguration(
                activeIconColor = activeIconColor,
                inactiveIconColor = inactiveIconColor,
                tabFontName = tabFontName,
                tabFontSize = tabFontSize,
                separatorColor = separatorColor
            )
            config.bottomTabBarConfiguration = configuration
        }
    }

    /**
     * A font name takes precedence and goes to TypefaceFactory, and the weight is then ignored.
     * Without a name, the weight picks a system sans-serif family. "bold", "thin" and "light" map
     * to their families, while null, "regular" or any other string, including "Bold", give
     * sans-serif-regular. For example, (null, "light") gives sans-serif-light, and ("X", "bold")
     * ignores "bold".
     */
    private fun typefaceWith(fontName: String?, fontWeight: String?): Typeface {
        return when {
            fontName != null -> TypefaceFactory.typefaceFromName(fontName)
            fontWeight == null -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
            else -> {
                // fontWeight is not null
               when (fontWeight) {
                   "bold" -> Typeface.create("sans-serif-bold", Typeface.NORMAL)
                   "thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
                   "light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
                   "regular" -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
                   else -> Typeface.create("sans-serif-regular", Typeface.NORMAL)
               }
            }
        }
    }


    /**
     * The only public method: parses the JSON string and writes results into appConfig step by
     * step. Any exception from any step is caught and logged. A failure leaves appConfig with
     * whatever earlier steps had already assigned, and nothing is rethrown to the caller.
     */
    fun parse(json: String, appConfig: AppConfig) {
        try {
            val jsonApp = JSONObject(json)
            // Colors come first because parseUIConfiguration reads the tab bar colors stored here.
            parseColorsConfiguration(appConfig, jsonApp)
            parseUIConfiguration(appConfig, jsonApp)
            val newsJson = getJSONObject("news", jsonApp)
            val tabsConfigurationListJson = getJSONArray("tabs_configuration", jsonApp)
            // Without tabs_configuration the method stops here. The news, tab, settings and bottom
            // tab bar steps are skipped, while colors and UI configuration are already set.
            if(tabsConfigurationListJson == null) {
                return
            }
            // News config comes before tabs, because tab entitlements fall back to
            // config.newsConfig.
            parseNewsConfig(appConfig, newsJson)
            parseTabConfigs(appConfig, newsJson, tabsConfigurationListJson)
            // parseUiSettings reads only the JSON, so its place at the end depends on nothing
            // stored earlier.
            parseSettings(appConfig, jsonApp)
            parseUiSettings(appConfig, jsonApp)
        } catch (e: Exception) {
            // The error is only logged, so a caller can tell a failed parse from a successful one
            // only by inspecting appConfig.
            Log.error(e)
        }
    }

    /**
     * Built-in defaults for the news list display config, parsed afresh by parseNewsListConfig and
     * merged beneath app and tab settings. The "common" block supplies every key that
     * parseCellStyle reads with a throwing getter, and each named block lists only the keys it
     * changes. For example, "bigRegularImage" sets title_font_size to 34 while its colors come
     * from common. Colors follow getColorString's format: 6-digit rrggbb or 8-digit rrggbbaa
     * without '#'.
     */
    private val defaultNewsListDisplayConfig =  """{
               "display_config": {
                  "list_layout_type": "single_column",
                  "show_section_titles": false,
                  "cell_styles": {
                     "common": {
                        "background_color": "ffffff",
                        "section_divider_background_color": "007aff",
                        "title_font_size": 18,
                        "title_color": "000000",
                        "title_font_name": "default-bold",
                        "date_color": "999999",
                        "date_font_name": "default",
                        "date_font_size": 11,
                        "summary_color": "333333",
                        "summary_font_name": "default",
                        "summary_font_size": 15,
                        "kicker_color": "007aff",
                        "kicker_font_name": "default-bold",
                        "kicker_font_size": 12,
                        "feed_title_font_name": "default-bold",
                        "feed_title_color": "7f7f7f",
                        "feed_title_font_size": 12,
                        "byline_color": "000000",
                        "byline_font_name": "default-bold",
                        "byline_font_size": 12,
                        "list_group_title_font_name": "default-bold",
                        "list_group_title_color": "007aff",
                        "list_group_title_font_size": 18,
                        "list_item_title_font_name": "default-bold",
                        "list_item_title_color": "000000",
                        "list_item_title_font_size": 15,
                        "list_item_date_font_name": "default-monospaced-digits",
                        "list_item_date_color": "999999",
                        "list_item_date_font_size": 14,
                        "section_divider_title_font_name": "default-bold",
                        "section_divider_title_color": "000000",
                        "section_divider_title_font_size": 16,
                        "feature_background_color": "e0e0e0",
                        "status_label_font_name": "default",
                        "status_label_font_size": 14,
                        "status_label_color": "cf193c",
                        "status_label_background_color": "00000000"
                     },
                     "compact": {
                        "title_font_size": 16,
                        "date_font_size": 11,
                        "summary_font_size": 13,
                        "kicker_font_size": 12,
                        "byline_font_size": 12,
                        "status_label_font_size": 14,
                        "status_label_overlay_font_size": 13,
                        "list_group_title_font_size": 10,
                        "feed_title_font_size": 12,
                        "list_item_title_font_size": 12,
                        "list_item_date_font_size": 12,
                        "section_divider_title_font_size": 16
                     },
                     "regular": {
                        "title_font_size": 22,
                        "date_font_size": 11,
                        "summary_font_size": 15,
                        "kicker_font_size": 12,
                        "byline_font_size": 12,
                        "status_label_font_size": 14,
                        "status_label_overlay_font_size": 13,
                        "list_group_title_font_size": 10,
                        "feed_title_font_size": 12,
                        "list_item_title_font_size": 12,
                        "list_item_date_font_size": 12,
                        "section_divider_title_font_size": 16
                     },
                     "bigSuperwideImage": {
                        "kicker_font_size": 12,
                        "title_font_size": 32,
                        "summary_font_size": 18,
                        "date_font_size": 12,
                        "background_color": "f6f6f6"
                     },
                     "bigSuperwideNoImage": {
                        "kicker_font_size": 12,
                        "title_font_size": 32,
                        "summary_font_size": 18,
                        "date_font_size": 12,
                        "background_color": "f6f6f6"
                     },
                     "bigRegularImage": {
                        "kicker_font_size": 12,
                        "title_font_size": 34,
                        "summary_font_size": 20,
                        "date_font_size": 13
                     },
                     "bigRegularNoImage": {
                        "kicker_font_size": 12,
                        "title_font_size": 34,
                        "summary_font_size": 20,
                        "date_font_size": 13
                     },
                     "bigCompactImage": {
                        "kicker_font_size": 12,
                        "title_font_size": 30,
                        "summary_font_size": 19,
                        "date_font_size": 13
                     },
                     "bigCompactNoImage": {
                        "kicker_font_size": 12,
                        "title_font_size": 30,
                        "summary_font_size": 19,
                        "date_font_size": 13
                     },
                     "smallCompact": {
                        "kicker_font_size": 13,
                        "title_font_size": 20,
                        "summary_font_size": 16,
                        "date_font_size": 13,
                        "status_label_font_size": 13,
                        "status_label_color": "ffffff",
                        "status_label_background_color": "cf193ce6"
                     },
                     "smallCompactNoImage": {
                        "kicker_font_size": 13,
                        "title_font_size": 20,
                        "summary_font_size": 16,
                        "date_font_size": 13,
                        "status_label_font_size": 13,
                        "status_label_color": "cf193c",
                        "status_label_background_color": "00000000"
                     },
                     "smallRegular": {
                        "kicker_font_size": 13,
                        "title_font_size": 21,
                        "summary_font_size": 16,
                        "date_font_size": 13,
                        "status_label_font_size": 13,
                        "status_label_color": "ffffff",
                        "status_label_background_color": "cf193ce6"
                     },
                     "smallSuperwide": {
                        "kicker_font_size": 13,
                        "title_font_size": 22,
                        "summary_font_size": 16,
                        "date_font_size": 13,
                        "status_label_font_size": 13,
                        "status_label_color": "ffffff",
                        "status_label_background_color": "cf193ce6"
                     },
                     "smallGroupItemCompact": {
                        "list_item_title_font_size": 16
                     },
                     "smallGroupItemRegular": {
                        "list_item_title_font_size": 16
                     },
                     "smallGroupItemSuperwide": {
                        "list_item_title_font_size": 16
                     },
                     "featuredCompact": {
                        "kicker_font_size": 12,
                        "title_font_size": 27,
                        "byline_font_size": 12,
                        "date_font_size": 12,
                        "title_color": "ffffff",
                        "byline_color": "ffffffe5",
                        "date_color": "ffffffb2",
                        "feature_background_color": "000000",
                        "status_label_color": "ffffff",
                        "status_label_background_color": "cf193ce6"
                     },
                     "featuredRegular": {
                        "kicker_font_size": 12,
                        "title_font_size": 32,
                        "byline_font_size": 14,
                        "date_font_size": 14,
                        "title_color": "ffffff",
                        "byline_color": "ffffffe5",
                        "date_color": "c3c3c3",
                        "feature_background_color": "000000",
                        "status_label_color": "ffffff",
                        "status_label_background_color": "cf193ce6"
                     },
                     "featuredSuperwide": {
                        "kicker_font_size": 12,
                        "title_font_size": 32,
                        "byline_font_size": 14,
                        "date_font_size": 14,
                        "title_color": "ffffff",
                        "byline_color": "ffffffe5",
                        "date_color": "c3c3c3",
                        "feature_background_color": "000000",
                        "status_label_color": "ffffff",
                        "status_label_background_color": "cf193ce6"
                     }
                  }
               }
            }
}"""
}
