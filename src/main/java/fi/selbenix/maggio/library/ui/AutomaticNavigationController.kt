package fi.selbenix.maggio.library.ui

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The swipers on screen, by tab group id, so deep links (bookmarks, pushes, springboards) can
 * move to a tab and an issue in it.
 */
object AutomaticNavigationController {
    interface SwiperScroller {
        /** Shows the tab, scrolls its grid to the issue, then calls the callback. */
        fun showTabFor(tabId: String, scrollToId: UUID, callback: () -> Unit)

        fun showTabFor(tabId: String)
    }

    val swiperScrollers: MutableMap<String, SwiperScroller> = ConcurrentHashMap()
}
