/*
 * Shows one group of library tabs in a swipeable pager, choosing either a compact or a tabbed
 * layout and giving the app bar a scrolling behavior. create stores the tab ids and the group name
 * in the arguments, and onCreate reads them back along with the user profile. onViewCreated then
 * builds a LibrarySwiperViewController around the pager; onPause and onResume forward to it, and
 * onDestroyView drops it. A visibility notice that arrives before the controller exists is kept in
 * a flag and replayed once the controller has been built.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.LibrarySwiperViewController
import fi.selbenix.maggio.library.ui.libraryswiper.TabNavigationController
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.view.AppBarScrollingBehavior
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller

class LibrarySwiperFragment : Fragment(), TabVisibility {
    companion object {
        private const val TAB_IDS_KEY = "TAB_IDS_KEY"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * The group name may be null; it is passed through groupIdOrDefault only when the
         * controller is built, so a null name is stored as is in the bundle.
         */
        fun create(tabs: ArrayList<String>, tabGroupName: String?): LibrarySwiperFragment {
            val fragment = LibrarySwiperFragment()
            val bundle = Bundle()
            bundle.putStringArrayList(TAB_IDS_KEY, tabs)
            bundle.putString(TAB_GROUP_NAME_KEY, tabGroupName)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var userProfile: UserProfile? = null
    private var tabs: ArrayList<String>? = null
    private var librarySwiperViewController: LibrarySwiperViewController? = null
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private var appLogoProvider = AppLogoProvider()
    /**
     * Set when onTabDidBecomeVisible runs while there is no controller, and cleared in
     * onViewCreated after the notice has been replayed.
     */
    private var pendingOnTabDidBecomeVisible = false

    /**
     * Returns null when the fragment has no context, no tab list or no profile. It looks views up
     * with requireView and !!, so it can only run once the view has been inflated, which is why
     * onViewCreated calls it.
     */
    private fun createViewPagerViewController(config: AppConfig, viewPager: ViewPager): LibrarySwiperViewController? {
        // The pages belong to this swiper: with the activity's manager they would go into the
        // first view of id m_viewpager, which is another group's swiper once there are two.
        val fragmentManager = childFragmentManager
        val context = context ?: return null
        val tabs = this.tabs ?: return null
        val userProfile = this.userProfile ?: return null
        // userProfile is known to be non-null at this point; the all-zero configuration is used
        // when appConfig or its special-tabs setting is missing.
        val specialTabsConfig: SpecialTabsConfiguration =
            userProfile?.appConfig?.specialTabsConfiguration ?: SpecialTabsConfiguration(0, 0, 0)
        val allAccessEntitlementProductTags = config.allAccessEntitlementProductTags
        val productAccessGroupDisplay = config.productAccessGroupDisplay
        val tabSlidingLayout: SlidingTabLayout = requireView().findViewById(R.id.m_sliding_tabs)!!
        val menuDrawerView: MenuTabNavigator = requireView().findViewById(R.id.m_tabs_menu_drawer)!!
        val logoImageView: ImageView = requireView().findViewById(R.id.m_app_logo)!!
        val appLogoPosition: AppLogoPosition = userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
        // The controller supplies the page adapter later, so the navigation controller is built
        // lazily; its scroller wraps the same viewPager that the controller receives.
        val tabNavigationControllerFactory = { adapter: LibraryPageAdapter ->
            TabNavigationController(
                context,
                tabSlidingLayout, menuDrawerView,
                logoImageView,
                LibraryPageScroller(viewPager, adapter), appLogoPosition, appLogoProvider
            )
        }
        val appBar: AppBarLayout = requireView().findViewById(R.id.appbar)!!

        return LibrarySwiperViewController(
            viewPager, appBar, localeContext, tabs,
            arguments?.getString(TAB_GROUP_NAME_KEY).groupIdOrDefault(),
            userProfile, fragmentManager,
            context, allAccessEntitlementProductTags, productAccessGroupDisplay, specialTabsConfig,
            tabNavigationControllerFactory
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set here, before onCreateView, because the layout choice there reads the
        // profile's navigation mode.
        userProfile = UserProfile.newInstance(context)
        tabs = arguments?.getStringArrayList(TAB_IDS_KEY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val useCompactTabNavigator = resources.getBoolean(fi.kymensanomat.android.R.bool.m_use_compact_tab_navigator)
        // A missing profile or config falls back to automatic mode.
        val navigationMode = this.userProfile?.appConfig?.getNavigationMode() ?: NavigationMode.AUTO
        // For example, AUTO with the compact setting true but no menu logo drawable gives false,
        // so the full tabbed layout is inflated; TABBED and MENU ignore both the setting and the
        // logo.
        val useCompactLayout = when (navigationMode) {
            // In automatic mode the compact layout needs both the setting and a logo for the menu navigator
            NavigationMode.AUTO -> useCompactTabNavigator && appLogoProvider.appLogoDrawableForMenuTabNavigator != null
            NavigationMode.TABBED -> false
            NavigationMode.MENU -> true
        }
        return if (useCompactLayout) {
            inflater.inflate(fi.kymensanomat.android.R.layout.m_library_swiper_compact, container, false)
        } else {
            inflater.inflate(fi.kymensanomat.android.R.layout.m_library_swiper, container, false)
        }
    }

    override fun onDestroyView() {
        // Once the view is gone, onPause and onResume do nothing, and a later visibility notice
        // sets the pending flag instead of reaching a stale controller.
        librarySwiperViewController = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        librarySwiperViewController?.onPause()
    }

    override fun onResume() {
        super.onResume()
        librarySwiperViewController?.onResume()
    }

    /**
     * Before onViewCreated has built the controller, the notice is remembered so that it can be
     * replayed there.
     */
    override fun onTabDidBecomeVisible() {
        val controller = librarySwiperViewController
        if (controller != null) {
            controller.onSwiperDidAppear()
        } else {
            pendingOnTabDidBecomeVisible = true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val hideHeaderOnScroll = userProfile?.appConfig?.hideHeaderOnScroll ?: false
        val behavior = AppBarScrollingBehavior(this.context!!, null, hideHeaderOnScroll)
        val appBar: AppBarLayout = requireView().findViewById(R.id.appbar)!!
        (appBar.layoutParams as CoordinatorLayout.LayoutParams).behavior = behavior

        // Without an app config no controller is created, so lifecycle forwarding does nothing and
        // visibility notices are only recorded.
        userProfile?.appConfig?.let {
            val viewPager: CustomViewPager = requireView().findViewById(R.id.m_viewpager)!!
            librarySwiperViewController = createViewPagerViewController(it, viewPager)
            // The replay comes after the assignment so that onTabDidBecomeVisible finds the new
            // controller instead of setting the flag again.
            if (pendingOnTabDidBecomeVisible) {
                onTabDidBecomeVisible()
                pendingOnTabDidBecomeVisible = false
            }
        }
    }
}
