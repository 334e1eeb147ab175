/*
 * Binds a bottom navigation bar to a list of tabs: init rebuilds the menu in list order, checks
 * the initial item, sends item selections to selectTab and then selects the initial tab. selectTab
 * is the only path that swaps fragments, sets the optional title and notifies the listener. The
 * fragments map and currentTab are the state the two methods share. onDestroyView must be called
 * when the view goes away so the bar's listener is detached.
 */
package fi.selbenix.common.ui.tabbar

import android.app.Activity
import android.view.Menu
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Shows one menu item per tab in a bottom navigation bar (item id = [ITab.getId]) and the
 * selected tab's fragment in the container. With keepFragments the fragments of tabs visited
 * before are hidden and shown again instead of being made anew; onDestroyView removes them.
 */
class TabBarController(
    private val activity: Activity,
    private val fragmentManager: FragmentManager?,
    private val bottomNavigationView: BottomNavigationView,
    private val titleView: TextView?,
    @IdRes private val containerId: Int,
    private val tabs: List<ITab>,
    initialTab: ITab,
    private val listener: TabSelectionListener,
    private val keepFragments: Boolean,
) {

    interface TabSelectionListener {
        fun onTabSelected(activity: Activity, tab: ITab)
    }

    /**
     * Kept fragments keyed by tab id. This map is only filled when keepFragments is true, so in
     * replace mode it stays empty and onDestroyView removes nothing.
     */
    private val fragments = HashMap<Int, Fragment>()
    private var currentTab: ITab? = null

    init {
        val menu = bottomNavigationView.menu
        menu.clear()
        tabs.forEachIndexed { order, tab ->
            menu.add(Menu.NONE, tab.id, order, tab.localInfo.name).icon = tab.localInfo.icon
        }
        menu.findItem(initialTab.id)?.isChecked = true
        @Suppress("DEPRECATION")
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            val tab = tabs.firstOrNull { it.id == item.itemId } ?: return@setOnNavigationItemSelectedListener false
            selectTab(tab)
            true
        }
        // Runs after the listener is set, and because currentTab is still null here, the initial
        // tab is never skipped by the same-tab check.
        selectTab(initialTab)
    }

    private fun selectTab(tab: ITab) {
        // Ids are compared, so reselecting the current item, or passing another tab object with
        // the same id, does nothing, and the listener is not called either.
        if (currentTab?.id == tab.id) return
        val previous = currentTab
        currentTab = tab
        titleView?.text = tab.localInfo.name

        val fm = fragmentManager
        // With no fragment manager, or a destroyed one, the tab still becomes current and the
        // listener is still told, but no fragment is shown.
        if (fm != null && !fm.isDestroyed) {
            val transaction = fm.beginTransaction()
            val fragment: Fragment
            if (keepFragments) {
                previous?.let { fragments[it.id] }?.let { transaction.hide(it) }
                val kept = fragments[tab.id]
                if (kept != null) {
                    fragment = kept
                    transaction.show(kept)
                } else {
                    fragment = tab.fragment()
                    fragments[tab.id] = fragment
                    transaction.add(containerId, fragment)
                }
            } else {
                fragment = tab.fragment()
                transaction.replace(containerId, fragment)
            }
            // Committing synchronously attaches the fragment before onTabDidBecomeVisible is
            // called; allowing state loss keeps a selection made after state is saved from
            // throwing.
            transaction.commitNowAllowingStateLoss()
            (fragment as? TabVisibility)?.onTabDidBecomeVisible()
        }
        listener.onTabSelected(activity, tab)
    }

    fun onDestroyView() {
        @Suppress("DEPRECATION")
        bottomNavigationView.setOnNavigationItemSelectedListener(null)
        // A controller made anew for the same container starts from an empty one.
        val fm = fragmentManager
        // Skipped while the activity is finishing or when nothing was kept. The map and currentTab
        // are reset either way, so a later selectTab adds fresh fragments.
        if (fm != null && !fm.isDestroyed && !activity.isFinishing && fragments.isNotEmpty()) {
            val transaction = fm.beginTransaction()
            fragments.values.forEach { transaction.remove(it) }
            transaction.commitNowAllowingStateLoss()
        }
        fragments.clear()
        currentTab = null
    }
}
