package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.view.View
import android.widget.ImageView
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.tabs.TabNavigator
import fi.selbenix.maggio.library.ui.tabs.TabNavigatorTheme
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller

/**
 * Joins the swiper's pager to its tab navigator: the sliding tabs, or the menu navigator when the
 * compact layout shows it. The theme comes from the app config, and the app logo (if the asset
 * pack has one) is shown at the start of the bar when its position is LEFT.
 */
class TabNavigationController(
    context: Context,
    slidingTabLayout: SlidingTabLayout,
    menuTabNavigator: MenuTabNavigator,
    logoImageView: ImageView,
    pageScroller: LibraryPageScroller,
    appLogoPosition: AppLogoPosition,
    appLogoProvider: AppLogoProvider,
) {
    val tabNavigator: TabNavigator

    init {
        val useMenu = menuTabNavigator.visibility == View.VISIBLE
        if (useMenu) {
            slidingTabLayout.visibility = View.GONE
        } else {
            slidingTabLayout.setTabTitleProvider(pageScroller.adapter)
        }
        tabNavigator = if (useMenu) menuTabNavigator else slidingTabLayout

        val logo = if (useMenu) appLogoProvider.appLogoDrawableForMenuTabNavigator else appLogoProvider.appLogoDrawable
        if (logo != null && appLogoPosition == AppLogoPosition.LEFT) {
            logoImageView.setImageDrawable(logo)
            logoImageView.visibility = View.VISIBLE
        } else {
            logoImageView.visibility = View.GONE
        }

        val uiConfiguration = UserProfile.newInstance(context)!!.uiConfiguration
        val colors = uiConfiguration.colorsConfiguration
        val appUi = uiConfiguration.appUiConfiguration
        tabNavigator.setTheme(
            TabNavigatorTheme(
                colors.colorTabBarBackground,
                colors.colorTabBarIndicator,
                colors.selectionViewBackgroundColor,
                uiConfiguration.tabBarSelectedIndicatorHeight,
                appUi.tabBarViewTopPaddingDP.toFloat(),
                appUi.tabBarViewBottomPaddingDP.toFloat(),
                appUi.tabBarSelectedItemTitleStyle,
                appUi.tabBarUnselectedItemTitleStyle,
            )
        )
        tabNavigator.setTapToScrollToTopListener(pageScroller)
        tabNavigator.setViewPager(pageScroller.viewPager)
    }
}
