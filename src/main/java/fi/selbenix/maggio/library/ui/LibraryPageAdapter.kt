package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabConfigurationProvider
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider

/**
 * The swiper's pages, in tab strip order (left, center, right). Special ids make the bookmarks,
 * downloads and settings pages; a tab with a content URL is a web page; a tab with product tags is
 * an e-paper grid.
 */
class LibraryPageAdapter(
    fragmentManager: FragmentManager,
    private val context: Context,
    val pages: List<Page>,
) : FragmentStatePagerAdapter(fragmentManager), TabTitleProvider, TabConfigurationProvider {

    class Page(
        val id: String,
        val title: String,
        val tabGroup: TabGroup,
        val tabConfiguration: TabConfiguration?,
    )

    private val fragments = HashMap<Int, Fragment>()

    /**
     * One configuration per page, in page order; the special pages get one named by their title.
     */
    override val currentTabConfigurations: List<TabConfiguration> = pages.map { page ->
        page.tabConfiguration ?: TabConfiguration().also {
            it.name = page.title
            it.setIdentifier(page.id)
        }
    }

    override fun getCount(): Int = pages.size

    override fun getPageTitle(position: Int): CharSequence = pages[position].title

    override fun getItem(position: Int): Fragment {
        val page = pages[position]
        val tab = page.tabConfiguration
        return when {
            page.id == BOOKMARKS -> BookmarksFragment()
            page.id == DOWNLOADS -> DownloadedIssuesFragment.newInstance(position)
            page.id == SETTINGS -> SettingsPageFragment.newInstance()
            tab?.contentUrl != null -> WebFragment.createWebFragment(tab.contentUrl, position, null, null)
            else -> ProductsFragment.newInstance(position, page.id)
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val fragment = super.instantiateItem(container, position) as Fragment
        fragments[position] = fragment
        return fragment
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        fragments.remove(position)
        super.destroyItem(container, position, item)
    }

    fun fragmentAt(position: Int): Fragment? = fragments[position]

    fun positionOf(tabId: String): Int = pages.indexOfFirst { it.id == tabId }

    override fun getTabGroup(position: Int): TabGroup = pages[position].tabGroup

    override fun getTitleView(position: Int): View = TextView(context)

    companion object {
        const val BOOKMARKS = "_bookmarks_"
        const val DOWNLOADS = "_downloads_"
        const val SETTINGS = "_settings_"

        /**
         * Whether a page can be made for the tab: special pages (bookmarks only while the bookmarks
         * provider has a signed-in user), web tabs and e-paper tabs. News tabs have no page type
         * here and are left out.
         */
        fun isShownTab(id: String, tab: TabConfiguration?): Boolean {
            val shown = when {
                id == DOWNLOADS || id == SETTINGS -> true
                id == BOOKMARKS -> BookmarksProviderHolder.bookmarksProvider() != null
                tab == null -> false
                tab.contentUrl != null -> true
                else -> tab.getProductTags() != null
            }
            if (!shown) {
                Log.debug("No swiper page for tab $id")
            }
            return shown
        }
    }
}
