package fi.selbenix.maggio.library.ui.tabs;

import androidx.viewpager.widget.ViewPager;

import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener;

/**
 * A view that lets the user move between the pages of a ViewPager. setTheme must be called before
 * setViewPager.
 */
public interface TabNavigator {
    void setTapToScrollToTopListener(TapToScrollToTopListener tapToScrollToTopListener);

    void setTheme(TabNavigatorTheme theme);

    void setViewPager(ViewPager viewPager);
}
