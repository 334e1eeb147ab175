/*
 * Ties a table-of-contents ListView to a DrawerLayout: it owns the adapter, passes taps on
 * numbered rows to the Listener and closes the drawer after every tap. Registered as the drawer's
 * listener, it unlocks swiping while the drawer is open and locks the drawer closed otherwise.
 */
package fi.selbenix.maggio.library.news;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;

public class TocViewManager implements DrawerLayout.DrawerListener {

    public interface Listener {
        void onTocItemClicked(int pageNumber);
    }

    private final TocViewAdapter mTocViewAdapter;
    private final ListView mTocView;
    private final DrawerLayout mDrawerLayout;

    public TocViewManager(ListView tocView, DrawerLayout drawerLayout, final Listener listener) {
        mTocViewAdapter = new TocViewAdapter(LayoutInflater.from(tocView.getContext()));

        mTocView = tocView;
        mTocView.setAdapter(mTocViewAdapter);
        mTocView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                TocViewEntry tocViewEntry = (TocViewEntry) mTocViewAdapter.getItem(position);
                // The Integer page is unboxed for the listener, so entries without a page number
                // are not passed on.
                if (tocViewEntry.getPageNumber() != null) {
                    listener.onTocItemClicked(tocViewEntry.getPageNumber());
                }
                // Runs whether or not the entry had a page, so tapping an unnumbered heading still
                // closes the drawer.
                closeDrawer();
            }
        });

        mDrawerLayout = drawerLayout;
        mDrawerLayout.addDrawerListener(this);
        // Starts locked closed; the lock blocks only user swipes, so openDrawer still opens it.
        setAllowSwipe(false);
    }

    public boolean canDrawerOpen() {
        // No entries, or no list set yet, gives false, so callers can skip an empty drawer.
        return mTocViewAdapter.getCount() > 0;
    }

    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.closeDrawer(mTocView);
        }
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mTocView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        setAllowSwipe(false);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        setAllowSwipe(true);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    public void openDrawer(int currentDocIndex) {
        // Document indexes are 0-based and TOC pages 1-based. With entries starting at pages 1, 5
        // and 9 and index 6, the page is 7. Scanning from the end, 9 is skipped and 5 matches, so
        // row 1 is selected.
        int currentPage = currentDocIndex +1;

        // Locate and focus on the TOC entry for the current page
        for (int i = mTocViewAdapter.getCount() - 1; i >= 0; --i) {
            TocViewEntry entry = (TocViewEntry) mTocViewAdapter.getItem(i);
            // Entries without a page are passed over; if none qualify, the list selection stays as
            // it was.
            if (entry.getPageNumber() != null && currentPage >= entry.getPageNumber()) {
                mTocView.setSelection(i);
                break;
            }
        }

        if (!mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.openDrawer(mTocView);
        }
    }

    public void setAllowSwipe(boolean shouldAllow) {
        if (shouldAllow) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public void setTocList(List<TocViewEntry> tocEntries) {
        mTocViewAdapter.setTocEntries(tocEntries);
    }
}
