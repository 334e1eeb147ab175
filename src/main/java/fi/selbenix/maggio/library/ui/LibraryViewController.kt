/*
 * Builds the library screen's tab bar from configuration and routes deep links to the right tab.
 * With no tab groups it makes one tab whose swiper pages through every configured tab plus
 * built-in bookmark, download and settings pages, and it hides the bottom bar. With groups it
 * makes one tab per group and configures the bar. TabBarController receives these tabs and reports
 * selections back through onTabSelected, which records the tab id in companion state so that a
 * later instance opens the same tab. showProduct and showTab select the owning group's bottom-bar
 * item, then hand scrolling to the swiper that AutomaticNavigationController holds under that
 * group's key.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.kymensanomat.android.R
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.localnews.LocalNewsFragment
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import java.util.UUID

class LibraryViewController(
    activity: Activity,
    private val fragmentManager: FragmentManager?,
    private val bottomTabBar: BottomNavigationView,
    private val bottomTabBarConfiguration: BottomTabBarConfiguration,
    private val tabConfigs: List<TabConfiguration>,
    private val tabGroups: List<TabGroupConfig>?,
    private val isMaggioEnabled: Boolean,
    val useN3K: Boolean,
) : TabBarController.TabSelectionListener {

    private val assetPack: AssetPack? = AssetPackHolder.assetPack
    private var tabBarController: TabBarController

    init {
        val tabs = tabsFromGroups()
        // tabsFromGroups always returns at least one tab, so lastIndex is never negative. coerceIn
        // clamps a stale tabIndex: for example, 4 with three tabs opens index 2.
        tabBarController = TabBarController(
            activity,
            fragmentManager,
            bottomTabBar,
            null,
            R.id.m_library_content_view,
            tabs,
            tabs[tabIndex.coerceIn(0, tabs.lastIndex)],
            this,
            true,
        )

        // The bar is hidden exactly when tabsFromGroups fell back to the single swiper tab.
        if (tabGroups.isNullOrEmpty()) {
            bottomTabBar.visibility = View.GONE
        } else {
            bottomTabBarConfiguration.configureBottomTabBar(bottomTabBar)
        }
    }

    private fun singleTabFromTabConfigs(): List<ITab> {
        // Tab configs without an identifier are dropped. Pages follow the order of the config
        // tabs, then bookmarks, downloads and settings, and settings is always present.
        val tabKeys = tabConfigs.mapNotNull { it.identifier }
        val dynamicTabs = arrayListOf<String>()
        dynamicTabs.addAll(tabKeys)
        // Bookmarks need both a bookmarks provider and Maggio enabled, while downloads need only
        // Maggio.
        if (BookmarksProviderHolder.bookmarksProvider() != null && isMaggioEnabled) {
            dynamicTabs.add("_bookmarks_")
        }
        if (isMaggioEnabled) {
            dynamicTabs.add("_downloads_")
        }
        dynamicTabs.add("_settings_")

        return listOf(object : ITab {
            private val localInfo = ITab.LocalInfo("", ColorDrawable(Color.TRANSPARENT))

            override fun fragment(): Fragment {
                return LibrarySwiperFragment.create(dynamicTabs, "_richie_library_")
            }

            // The lone tab has id 0, so onTabSelected stores 0 in this layout.
            override fun getId(): Int {
                return 0
            }

            override fun getLocalInfo(): ITab.LocalInfo {
                return localInfo
            }

            override fun getIdentifierInfo(): ITab.IdentifierInfo? {
                return null
            }
        })
    }

    private fun tabsFromGroups(): List<ITab> {
        // A null or empty group list falls back to the single-tab layout.
        val tabGroups = tabGroups?.takeIf { it.isNotEmpty() } ?: return singleTabFromTabConfigs()

        val configuredTabs = mutableListOf<ITab>()
        tabGroups.forEachIndexed { index, config ->
            val name = config.name
            // Without an asset pack or a drawable for the icon, the tab gets a transparent icon.
            val icon = assetPack?.getDrawable(config.icon) ?: ColorDrawable(Color.TRANSPARENT)
            configuredTabs.add(object : ITab {
                private val localInfo = ITab.LocalInfo(name, icon)

                override fun fragment(): Fragment = when (config.type) {
                    // A group with no tab list opens an empty swiper.
                    TabGroupConfig.Type.GROUP -> LibrarySwiperFragment.create(config.tabs ?: arrayListOf(), config.name)
                    TabGroupConfig.Type.EDITABLE_FEED -> {
                        if (useN3K) {
                            LocalNews3000Fragment.create(config.name)
                        } else {
                            LocalNewsFragment.create(config.name)
                        }
                    }
                    // SEARCH groups must carry a searchBaseUrl, because the !! throws when the
                    // fragment is built if it is null.
                    TabGroupConfig.Type.SEARCH -> SearchNewsFragment.create(config.searchBaseUrl!!, config.name)
                }
                override fun getId(): Int {
                    // The id is the group's position, which is the same value that showProduct and
                    // showTab assign to bottomTabBar.selectedItemId.
                    return index
                }
                override fun getLocalInfo(): ITab.LocalInfo = localInfo
                override fun getIdentifierInfo(): ITab.IdentifierInfo? = null
            })
        }
        return configuredTabs
    }

    fun onDestroyView() {
        tabBarController.onDestroyView()
    }

    override fun onTabSelected(activity: Activity, tab: ITab) {
        // Stored in the companion object, so it outlives this controller and picks the initial tab
        // of the next one.
        tabIndex = tab.id
    }

    /**
     * Every path ends in callback: it runs directly when no tab matches or no swiper is found, and
     * otherwise it is passed to showTabFor.
     */
    fun showProduct(productId: String, scrollToId: UUID, callback: () -> Unit) {
        // The first tab config in list order whose main tag, product tags or secondary tags
        // include productId wins, and its identifier locates the group and the swiper page.
        val tabIdentifier = tabConfigs.find { tab -> tab.productTag == productId || tab.getProductTags()?.contains(productId) == true || tab.secondaryProductTags?.contains(productId) == true }?.identifier

        if (tabIdentifier != null) {

            val groupConfig = tabGroups?.firstOrNull { it.tabs?.contains(tabIdentifier) == true}
            if (groupConfig != null) {
                bottomTabBar.selectedItemId = tabGroups?.indexOf(groupConfig) ?: 0
            }

            // When no group lists the tab, the bar is left as is and the key comes from
            // groupIdOrDefault(null).
            val swiper = AutomaticNavigationController.swiperScrollers[groupIdOrDefault(groupConfig?.name)]

            if (swiper != null) {
                swiper.showTabFor(tabIdentifier, scrollToId, callback)
            } else {
                callback()
            }
        } else {
            callback()
        }
    }

    fun showTab(tabId: String) {

        val groupConfig = tabGroups?.firstOrNull { it.tabs?.contains(tabId) == true}
        if (groupConfig != null) {
            bottomTabBar.selectedItemId = tabGroups?.indexOf(groupConfig) ?: 0
        }

        val swiper = AutomaticNavigationController.swiperScrollers[groupIdOrDefault(groupConfig?.name)]

        // Unlike showProduct, there is no callback here, and nothing happens when no swiper is
        // registered.
        swiper?.showTabFor(tabId)
    }

    companion object {
        private var tabIndex = 0
    }
}
