package fi.selbenix.maggio.library.ui.config

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.shape.MaterialShapeDrawable
import fi.selbenix.common.Helpers
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder

/**
 * Colors and font of the bottom tab bar
 * @property activeColor The color of menu icons when the corresponding menu items is selected
 * @property inactiveColor The color of menu icons when the corresponding menu items is not selected
 * @property fontName Reference to the name of the font used for the titles of menu items.
 * @property fontSize The size of the title text used for the menu items.
 * @property separatorBarColor The color of the top separator of the bottom tab bar
 */
class BottomTabBarConfiguration(
    val activeColor: Int,
    val inactiveColor: Int,
    private val fontName: String?,
    val fontSize: Float,
    val separatorBarColor: Int,
) {
    /**
     * Null values fall back to the defaults.
     * @param activeIconColor The color of menu icons when the corresponding menu items is selected
     * @param inactiveIconColor The color of menu icons when the corresponding menu items is not selected
     * @param tabFontName Reference to the name of the font used for the titles of menu items.
     * @param tabFontSize The size of the title text used for the menu items.
     * @param separatorColor The color of the top separator of the bottom tab bar
     */
    constructor(
        activeIconColor: Int?,
        inactiveIconColor: Int?,
        tabFontName: String?,
        tabFontSize: Float?,
        separatorColor: Int?
    ) : this(
        activeIconColor ?: DEFAULT_ACTIVE_COLOR,
        inactiveIconColor ?: DEFAULT_INACTIVE_COLOR,
        tabFontName,
        tabFontSize ?: DEFAULT_FONT_SIZE,
        separatorColor ?: DEFAULT_SEPARATOR_COLOR,
    )

    /**
     * Computed on every access. Falls back to DEFAULT_BOLD when there is no font name, no asset
     * pack, or no font file for that name.
     */
    private val typeFace: Typeface
        get() {
            if (fontName != null) {
                val assetPack = AssetPackHolder.assetPack
                assetPack?.let { assetPackNotNull ->
                    val fontFile = assetPackNotNull.fontFile(fontName)
                    if (fontFile != null) {
                        return Typeface.createFromFile(fontFile)
                    }
                }
            }
            return Typeface.DEFAULT_BOLD
        }

    fun configureBottomTabBar(tabBar: BottomNavigationView) {
        // ColorStateList uses the first state that matches. Checked items get activeColor; the
        // negated attribute matches any unchecked item, which gets inactiveColor.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked),
            intArrayOf(-android.R.attr.state_checked))
        val colors = intArrayOf(
            activeColor,
            inactiveColor,
        )
        val colorStateList = ColorStateList(states, colors)
        tabBar.itemIconTintList = colorStateList
        tabBar.itemTextColor = colorStateList
        // Draws a white fill, then a strip along the top edge in separatorBarColor as the
        // separator line.
        tabBar.background = object : MaterialShapeDrawable() {
            private val backgroundPaint = Paint()
            private val separatorPaint = Paint()
            // In dp. It is converted with the tab bar's display density each time the drawable is
            // drawn.
            private val separatorHeight = 1f // dp
            init {
                backgroundPaint.color = Color.WHITE
                separatorPaint.color = separatorBarColor
            }

            override fun draw(canvas: Canvas) {
                canvas.drawRect(bounds, backgroundPaint)
                canvas.drawRect(
                    Rect(
                        bounds.left,
                        bounds.top,
                        bounds.right,
                        bounds.top + Helpers.convertDpToPixels(tabBar.context,
                            separatorHeight).toInt(),
                    ),
                    separatorPaint,
                )
            }
        }

        // Only TextViews already in the tab bar's hierarchy at this call get the font.
        tabBar.setTabBarFont(typeFace, fontSize)
    }

    companion object {
        /**
         * Same result as the nullable constructor called with all nulls.
         */
        fun defaultConfig(): BottomTabBarConfiguration {
            return BottomTabBarConfiguration(DEFAULT_ACTIVE_COLOR,
                DEFAULT_INACTIVE_COLOR,
                null,
                DEFAULT_FONT_SIZE,
                DEFAULT_SEPARATOR_COLOR)
        }
    }
}

// Applies the font to every TextView in the view hierarchy.
private fun View.setTabBarFont(typeface: Typeface, fontSize: Float) {
    // Recurses through child views. Views that are neither groups nor TextViews are left
    // unchanged.
    when (this) {
        is ViewGroup -> {
            for (i in 0 until this.childCount) {
                this.getChildAt(i).setTabBarFont(typeface, fontSize)
            }
        }
        is TextView -> {
            this.typeface = typeface
            // The size is in sp, so it follows the user's font scale setting.
            this.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize)
        }
    }
}

/**
 * Colors are packed ARGB Ints, the form Paint and ColorStateList take.
 */
private const val DEFAULT_ACTIVE_COLOR = -0xcc6601 // default color
private const val DEFAULT_INACTIVE_COLOR = -0x666667 // default color
private const val DEFAULT_SEPARATOR_COLOR = -0x201407 // default color
/**
 * In sp, matching setTabBarFont.
 */
private const val DEFAULT_FONT_SIZE = 11f // default size
