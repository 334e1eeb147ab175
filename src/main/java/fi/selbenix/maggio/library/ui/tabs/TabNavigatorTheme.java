/*
 * An immutable set of theme values that TabNavigationController builds and passes to a
 * TabNavigator's setTheme. It holds three colours, an indicator thickness, top and bottom paddings
 * and two title styles. Each value is set once in the constructor and read back unchanged through
 * its getter. Nothing is converted here, so the paddings arrive in dp and any pixel conversion is
 * left to the navigator.
 */
package fi.selbenix.maggio.library.ui.tabs;

import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle;

/**
 * Colours, paddings (dp) and title styles of a tab navigator.
 */
public class TabNavigatorTheme {
    /**
     * Colours are packed ARGB ints in the form Android's Color uses.
     */
    private final int mBackgroundColor;
    private final int mSelectedIndicatorColor;
    private final int mSelectionViewBackgroundColor;
    /**
     * TabNavigationController fills this from the UI configuration's
     * tabBarSelectedIndicatorHeight, passed through without change.
     */
    private final float mSelectedIndicatorThickness;
    /**
     * This is a dp value and must still be converted to pixels by the navigator.
     */
    private final float mTabBarViewTopPadding;
    private final float mTabBarViewBottomPadding;
    /**
     * This can be null; MenuTabNavigator then uses black text.
     */
    private final TextViewStyle mSelectedItemTitleStyle;
    private final TextViewStyle mUnselectedItemTitleStyle;

    public TabNavigatorTheme(int backgroundColor, int selectedIndicatorColor, int selectionViewBackgroundColor,
                             float selectedIndicatorThickness, float tabBarViewTopPadding, float tabBarViewBottomPadding,
                             TextViewStyle selectedItemTitleStyle, TextViewStyle unselectedItemTitleStyle) {
        mBackgroundColor = backgroundColor;
        mSelectedIndicatorColor = selectedIndicatorColor;
        mSelectionViewBackgroundColor = selectionViewBackgroundColor;
        mSelectedIndicatorThickness = selectedIndicatorThickness;
        mTabBarViewTopPadding = tabBarViewTopPadding;
        mTabBarViewBottomPadding = tabBarViewBottomPadding;
        mSelectedItemTitleStyle = selectedItemTitleStyle;
        mUnselectedItemTitleStyle = unselectedItemTitleStyle;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getSelectedIndicatorColor() {
        return mSelectedIndicatorColor;
    }

    public int getSelectionViewBackgroundColor() {
        return mSelectionViewBackgroundColor;
    }

    public float getSelectedIndicatorThickness() {
        return mSelectedIndicatorThickness;
    }

    public float getTabBarViewTopPadding() {
        return mTabBarViewTopPadding;
    }

    public float getTabBarViewBottomPadding() {
        return mTabBarViewBottomPadding;
    }

    public TextViewStyle getSelectedItemTitleStyle() {
        return mSelectedItemTitleStyle;
    }

    public TextViewStyle getUnselectedItemTitleStyle() {
        return mUnselectedItemTitleStyle;
    }
}
