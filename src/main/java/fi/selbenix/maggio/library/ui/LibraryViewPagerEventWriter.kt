/*
 * Classifies how each ViewPager page selection happened and reports it. onPageScrollStateChanged
 * collects non-idle scroll states and onPageScrolled infers a swipe direction, and onPageSelected
 * reads both. onPageSelected clears the state list on every exit, so each selection is judged only
 * by the states since the previous one.
 */
package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTracker
import fi.selbenix.maggio.library.analytics.PreviousScreenAnalyticsDataTrackerHolder
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.onDidNavigateToAppTab
import fi.selbenix.maggio.library.event.onSectionFrontOpen
import fi.selbenix.maggio.library.model.TabConfigurationProvider

/**
 * Reports screen changes and section front analytics events when the selected page changes.
 */
class LibraryViewPagerEventWriter(private val tabConfigurationProvider: TabConfigurationProvider) : ViewPager.OnPageChangeListener {

    private var previousOffset: Float = 0f
    /**
     * Holds DRAGGING and SETTLING states in arrival order; IDLE is never added.
     */
    private val stateChangeList = ArrayList<Int>()
    private var swipeType: Gesture = Gesture.NONE
    private val screenTracker = ScreenTrackerHolder.getScreenTracker()
    private val previousAnalyticsDataTracker = PreviousScreenAnalyticsDataTrackerHolder.tracker

    override fun onPageScrollStateChanged(state: Int) {
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            stateChangeList.add(state)
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // Zero offsets keep the previous direction. A rising offset, for example 0.2 then 0.5,
        // gives LEFT_SWIPE, and a falling one gives RIGHT_SWIPE.
        if (positionOffset > 0) {
            swipeType = if (previousOffset < positionOffset) {
                Gesture.LEFT_SWIPE
            } else {
                Gesture.RIGHT_SWIPE
            }
        }
        previousOffset = positionOffset
    }

    override fun onPageSelected(position: Int) {
        // Missing configurations, an out-of-range position or a null name end processing without
        // any events, and the list is still cleared.
        val tabConfigurations = tabConfigurationProvider.currentTabConfigurations?.toMutableList() ?: return stateChangeList.clear()

        if (position >= tabConfigurations.size) {
            return stateChangeList.clear()
        }
        val tabConfig = tabConfigurations[position]
        val identifier: String = tabConfig.identifier
        val name = tabConfig.name ?: return stateChangeList.clear()
        val sectionFrontAnalyticsData = tabConfig.analyticsData

        screenTracker.currentScreenChanged("FrontSectionPageSelected@$identifier@$position")
        previousAnalyticsDataTracker?.userDidNavigateToScreenWithAnalyticsData(sectionFrontAnalyticsData)
        previousAnalyticsDataTracker?.setCurrentSectionFrontAnalyticsData(sectionFrontAnalyticsData)

        // No states means a selection without scrolling (NONE), and a lone SETTLING is reported as
        // TAP. DRAGGING followed by SETTLING uses the inferred swipe direction. Any other sequence
        // reports no section-front open, but onDidNavigateToAppTab still fires.
        when {
            stateChangeList.isEmpty() -> onSectionFrontOpen(Gesture.NONE, identifier, name, sectionFrontAnalyticsData)
            stateChangeList.size == 1 -> if (stateChangeList[0] == ViewPager.SCROLL_STATE_SETTLING) {
                onSectionFrontOpen(Gesture.TAP, identifier, name, sectionFrontAnalyticsData)
            }
            stateChangeList.size == 2 -> if (stateChangeList[0] == ViewPager.SCROLL_STATE_DRAGGING && stateChangeList[1] == ViewPager.SCROLL_STATE_SETTLING) {
                onSectionFrontOpen(swipeType, identifier, name, sectionFrontAnalyticsData)
            }
        }
        onDidNavigateToAppTab(identifier)
        stateChangeList.clear()
    }
}
