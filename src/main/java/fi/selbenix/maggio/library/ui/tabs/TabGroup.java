package fi.selbenix.maggio.library.ui.tabs;

/**
 * The part of the tab strip a tab sits in: pinned left, scrolling center, pinned right.
 */
public enum TabGroup {
    TAB_GROUP_LEFT,
    TAB_GROUP_CENTER,
    TAB_GROUP_RIGHT
}
