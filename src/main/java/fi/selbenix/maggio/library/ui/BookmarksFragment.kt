/*
 * showBookmarks rebuilds the list on start, when the bookmarks key changes in the default
 * preferences, and when a library sync ends. Both listeners are registered in onStart and removed
 * in onStop. The bookmarks field holds the entry and page pairs in row order, so a tap's position
 * picks its pair.
 */
package fi.selbenix.maggio.library.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.kymensanomat.android.R
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.service.LibrarySync
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder

/**
 * The bookmarks page: the signed-in user's bookmarks that BookmarksProvider fetched, one row per
 * bookmarked page of an issue in the catalog. A tap opens the issue at that page. The list
 * follows the stored bookmarks as they are fetched again, and the catalog as it is synced.
 */
class BookmarksFragment : Fragment(), SharedPreferences.OnSharedPreferenceChangeListener {
    private var listView: ListView? = null
    /**
     * Empty until the first showBookmarks call in onStart.
     */
    private var bookmarks: List<Pair<CatalogEntry, Int>> = emptyList()
    private val syncEndReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = showBookmarks()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(inflater.context).also { list ->
            listView = list
            list.setOnItemClickListener { _, _, position, _ ->
                val (entry, pageNumber) = bookmarks[position]
                // The host must be LibraryActivity, or the cast throws.
                LibraryActivityBookmarkFunction(requireActivity() as LibraryActivity).invoke(entry, pageNumber)
            }
        }

    override fun onStart() {
        super.onStart()
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this)
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(syncEndReceiver, IntentFilter(LibrarySync.ACTION_SYNC_END))
        // Refreshes at once, because changes made while the fragment was stopped raised no events.
        showBookmarks()
    }

    override fun onStop() {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this)
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(syncEndReceiver)
        super.onStop()
    }

    /**
     * The key can be null; only the bookmarks key triggers a rebuild.
     */
    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String?) {
        if (key == BookmarksProvider.KEY_BOOKMARKS) {
            showBookmarks()
        }
    }

    private fun showBookmarks() {
        val catalog = IssueCatalogHolder.INSTANCE.issueCatalog
        // A missing provider gives no bookmarks. Bookmarks whose issue is not in the catalog are
        // dropped rather than shown as rows, and so is every bookmark when there is no catalog.
        bookmarks = BookmarksProviderHolder.bookmarksProvider()?.bookmarks().orEmpty().mapNotNull { bookmark ->
            catalog?.issue(bookmark.issueUuid)?.let { entry -> Pair<CatalogEntry, Int>(entry, bookmark.pageNumber) }
        }
        // Each row is the title string formatted with the issue name and page number, such as an
        // issue named A at page 3. A new adapter replaces the old one on every rebuild.
        listView?.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
            bookmarks.map { (entry, pageNumber) -> getString(R.string.ui_bookmark_title, entry.name, pageNumber) })
    }
}
