/*
 * Runs once for each tab or divider view with its index and acts only when that view is the one
 * that was clicked. It records whether the click crosses into a different tab group than the
 * selected one. If that page is not showing yet, it switches the ViewPager to it; otherwise it
 * asks the scroll-to-top listener, if any, to scroll up.
 */
package fi.selbenix.maggio.library.ui.tabs;

import android.view.View;

import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener;

import java.util.Objects;

/* Handles a click on the tab matching the target view: selects it, or scrolls to top if already selected. */
public final class TabClickRunnable implements SlidingTabLayout.ViewIndexRunnable {
    public final SlidingTabLayout.TabClickListener listener;
    public final View targetView;

    @Override
    public final void run(View tabOrDivider, int index) {
        SlidingTabLayout.TabClickListener listener = this.listener;
        View targetView = this.targetView;
        Objects.requireNonNull(listener);
        // This is a reference comparison, so only the exact clicked view matches; the index of
        // every other view is ignored.
        if (targetView == tabOrDivider) {
            TabGroup currentTabGroup = listener.slidingTabLayout.mTabTitleProvider.getTabGroup(listener.slidingTabLayout.mSelectedIndex);
            TabGroup clickedTabGroup = listener.slidingTabLayout.mTabTitleProvider.getTabGroup(index);
            // Set before the page changes, so code reacting to the selection can tell a jump
            // between groups from a move within one.
            listener.slidingTabLayout.mInterGroupTabClick = (currentTabGroup != clickedTabGroup);

            // The first tap on a tab switches pages and returns. A tap on the tab whose page is
            // already showing falls through to scroll to top.
            if (listener.slidingTabLayout.mViewPager.getCurrentItem() != index) {
                listener.slidingTabLayout.mViewPager.setCurrentItem(index);
                return;
            }

            TapToScrollToTopListener tapToScrollToTopListener = listener.slidingTabLayout.mTapToScrollToTopListener;
            if (tapToScrollToTopListener != null) {
                tapToScrollToTopListener.onTapToScrollToTop();
            }
        }
    }

    public TabClickRunnable(SlidingTabLayout.TabClickListener listener, View targetView) {
        this.listener = listener;
        this.targetView = targetView;
    }

}
