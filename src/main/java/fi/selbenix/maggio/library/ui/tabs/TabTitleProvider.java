package fi.selbenix.maggio.library.ui.tabs;

import android.view.View;

/**
 * Gives the tab strip a title view (a TextView or an ImageView) and a group for each page.
 */
public interface TabTitleProvider {
    TabGroup getTabGroup(int position);

    View getTitleView(int position);
}
