package fi.selbenix.maggio.library.ui.view

import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.ScrollableFragment

/**
 * Moves the swiper: to a page by its tab id, or back to the top of the current page when its tab
 * is tapped again.
 */
class LibraryPageScroller(
    val viewPager: ViewPager,
    val adapter: LibraryPageAdapter,
) : TapToScrollToTopListener {

    override fun onTapToScrollToTop() {
        (adapter.fragmentAt(viewPager.currentItem) as? ScrollableFragment)?.resetScroll()
    }

    /**
     * Returns false when no page has the id.
     */
    fun scrollToTab(tabId: String): Boolean {
        val position = adapter.positionOf(tabId)
        if (position < 0) return false
        viewPager.currentItem = position
        return true
    }
}
