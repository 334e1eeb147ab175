/*
 * Builds the swiper's page list from the tab ids and the user profile's tab configurations, and
 * binds it to the ViewPager through LibraryPageAdapter. It then creates the navigation controller
 * from the factory and registers itself in AutomaticNavigationController.swiperScrollers under
 * groupId. Deep-link navigation reaches it through showTabFor. onPause and onResume drop and
 * restore that registration, and onSwiperDidAppear reports the current page to the screen tracker.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.kymensanomat.android.R
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.ui.AutomaticNavigationController
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.LibraryViewPagerEventWriter
import fi.selbenix.maggio.library.ui.ProductsFragment
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import java.util.UUID

/**
 * One tab group's swiper: builds its pages from the tab ids, hands them to the pager and the tab
 * navigator, and registers itself under the group id so deep links can move to a tab.
 */
class LibrarySwiperViewController(
    private val viewPager: ViewPager,
    private val appBar: AppBarLayout,
    private val localeContext: LocaleContext,
    tabs: ArrayList<String>,
    private val groupId: String,
    userProfile: UserProfile,
    fragmentManager: FragmentManager,
    context: Context,
    allAccessEntitlementProductTags: Array<String>?,
    productAccessGroupDisplay: ProductAccessGroupDisplay?,
    private val specialTabsConfiguration: SpecialTabsConfiguration,
    tabNavigationControllerFactory: (LibraryPageAdapter) -> TabNavigationController,
) : AutomaticNavigationController.SwiperScroller {

    private val adapter: LibraryPageAdapter
    private val tabNavigationController: TabNavigationController

    init {
        // associateBy keeps the last configuration when two share an identifier. A null list gives
        // an empty map, so each id then reaches isShownTab with a null configuration.
        val tabConfigurations = userProfile.tabConfigurations.orEmpty().associateBy { it.identifier }
        // sortedBy is stable, so ids keep their order within a group while groups follow ordinal
        // LEFT, CENTER, RIGHT: ids [a (center), b (left), c (right)] become [b, a, c].
        val pages = tabs.mapNotNull { id ->
            val tab = tabConfigurations[id]
            if (!LibraryPageAdapter.isShownTab(id, tab)) null
            else LibraryPageAdapter.Page(id, titleFor(id, tab), tabGroupFor(id, tab), tab)
        }.sortedBy { it.tabGroup.ordinal }
        adapter = LibraryPageAdapter(fragmentManager, context, pages)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(LibraryViewPagerEventWriter(adapter))
        // The factory runs only after the adapter is set on the pager, so whatever it builds sees
        // a pager that already has its pages.
        tabNavigationController = tabNavigationControllerFactory(adapter)
        AutomaticNavigationController.swiperScrollers[groupId] = this
    }

    /**
     * The three special tabs get a localized title. Any other id uses its configuration's name, or
     * the id itself when there is no configuration or no name.
     */
    private fun titleFor(id: String, tab: TabConfiguration?): String = when (id) {
        LibraryPageAdapter.BOOKMARKS -> localeContext.getString(R.string.ui_tab_title_bookmarks)
        LibraryPageAdapter.DOWNLOADS -> localeContext.getString(R.string.ui_tab_title_downloads)
        LibraryPageAdapter.SETTINGS -> localeContext.getString(R.string.ui_tab_title_settings)
        else -> tab?.name ?: id
    }

    private fun tabGroupFor(id: String, tab: TabConfiguration?): TabGroup {
        // The special tabs take their pinning from SpecialTabsConfiguration, and other tabs take
        // it from their own configuration, defaulting to PINNING_NONE. Any value other than LEFT
        // or RIGHT lands in the center group.
        val pinning = when (id) {
            LibraryPageAdapter.BOOKMARKS -> specialTabsConfiguration.bookmarksPinning
            LibraryPageAdapter.DOWNLOADS -> specialTabsConfiguration.downloadsPinning
            LibraryPageAdapter.SETTINGS -> specialTabsConfiguration.settingsPinning
            else -> tab?.getPinning() ?: TabConfiguration.PINNING_NONE
        }
        return when (pinning) {
            TabConfiguration.PINNING_LEFT -> TabGroup.TAB_GROUP_LEFT
            TabConfiguration.PINNING_RIGHT -> TabGroup.TAB_GROUP_RIGHT
            else -> TabGroup.TAB_GROUP_CENTER
        }
    }

    override fun showTabFor(tabId: String) {
        // A negative position means the tab belongs to no page of this group, and then nothing
        // moves. The app bar is expanded first so the tab bar is visible.
        if (adapter.positionOf(tabId) >= 0) {
            appBar.setExpanded(true)
            viewPager.currentItem = adapter.positionOf(tabId)
        }
    }

    override fun showTabFor(tabId: String, scrollToId: UUID, callback: () -> Unit) {
        // The fragment is looked up at currentItem after the move; if the tab was not found, that
        // is still the old page. Scrolling is skipped unless the page is a ProductsFragment, but
        // the callback runs in every case.
        showTabFor(tabId)
        (adapter.fragmentAt(viewPager.currentItem) as? ProductsFragment)?.scrollToIssue(scrollToId)
        callback()
    }

    fun onPause() {
        // The identity check stops an older controller that is pausing from removing a newer one
        // registered under the same group id.
        if (AutomaticNavigationController.swiperScrollers[groupId] === this) {
            AutomaticNavigationController.swiperScrollers.remove(groupId)
        }
    }

    fun onResume() {
        AutomaticNavigationController.swiperScrollers[groupId] = this
    }

    /**
     * The group's tab became visible: the current page counts as the screen shown.
     */
    fun onSwiperDidAppear() {
        val position = viewPager.currentItem
        // The range check covers an empty adapter, where currentItem is 0 but no page exists. Page
        // id "news" at position 2 reports "FrontSectionPageSelected@news@2".
        if (position in adapter.pages.indices) {
            ScreenTrackerHolder.getScreenTracker().currentScreenChanged("FrontSectionPageSelected@${adapter.pages[position].id}@$position")
        }
    }
}
