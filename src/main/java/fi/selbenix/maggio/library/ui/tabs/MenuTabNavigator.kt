/*
 * A TextView that acts as a TabNavigator. It shows the pager adapter's title for the current page
 * and refreshes it on each page selection. A click builds a PopupMenu with one item per page,
 * whose item id is the page index. Picking an item moves the pager, or calls the scroll-to-top
 * listener for the page already shown. Until setViewPager is called, both the title and the menu
 * do nothing.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.PopupMenu
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener

/**
 * The compact tab navigator: it shows the current page's title, and a tap opens a menu of all
 * pages. Choosing the current page again asks for a scroll to top.
 */
class MenuTabNavigator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextView(context, attrs), TabNavigator {

    private var viewPager: ViewPager? = null
    private var tapToScrollToTopListener: TapToScrollToTopListener? = null

    init {
        gravity = Gravity.CENTER_VERTICAL
        setOnClickListener { showMenu() }
    }

    override fun setTapToScrollToTopListener(tapToScrollToTopListener: TapToScrollToTopListener?) {
        this.tapToScrollToTopListener = tapToScrollToTopListener
    }

    /**
     * Only the background colour and the selected title style are applied, since this view only
     * ever shows the current page. Without a style, the text falls back to black.
     */
    override fun setTheme(theme: TabNavigatorTheme) {
        setBackgroundColor(theme.backgroundColor)
        val style = theme.selectedItemTitleStyle
        if (style != null) {
            typeface = style.typeface
            setTextSize(TypedValue.COMPLEX_UNIT_SP, style.textSizeSP)
            setTextColor(style.color)
        } else {
            setTextColor(Color.BLACK)
        }
    }

    override fun setViewPager(viewPager: ViewPager) {
        // A listener is added once per distinct pager, so repeated calls with the same pager do
        // not stack listeners. The title is refreshed either way.
        if (this.viewPager !== viewPager) {
            viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    updateTitle()
                }
            })
            this.viewPager = viewPager
        }
        updateTitle()
    }

    private fun updateTitle() {
        val pager = viewPager ?: return
        // A missing adapter or a null page title leaves the text empty.
        text = pager.adapter?.getPageTitle(pager.currentItem) ?: ""
    }

    private fun showMenu() {
        val pager = viewPager ?: return
        val adapter = pager.adapter ?: return
        val menu = PopupMenu(context, this)
        // Both the item id and the order are the page index, so the click handler uses itemId
        // directly as the pager position. The menu is rebuilt on each tap, so it follows the
        // adapter's current count.
        for (i in 0 until adapter.count) {
            menu.menu.add(0, i, i, adapter.getPageTitle(i) ?: "")
        }
        menu.setOnMenuItemClickListener { item ->
            if (item.itemId == pager.currentItem) {
                tapToScrollToTopListener?.onTapToScrollToTop()
            } else {
                pager.currentItem = item.itemId
            }
            true
        }
        menu.show()
    }
}
