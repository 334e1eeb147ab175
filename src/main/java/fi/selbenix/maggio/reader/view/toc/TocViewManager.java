/*
 * Connects a table-of-contents list inside a drawer to the reader. It fills the list through its
 * adapter, reports a tapped entry's first page to the listener and then closes the drawer. It can
 * also open the drawer scrolled to the entry covering a given page. The drawer starts locked
 * closed and is unlocked only while open, toggled from the drawer callbacks.
 */
package fi.selbenix.maggio.reader.view.toc;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Page;

import java.util.List;

public class TocViewManager implements DrawerLayout.DrawerListener {

    public interface Listener {
        public void onTocItemClicked(Page clickedPage);
    }

    private final DrawerLayout mDrawerLayout;
    private final TocViewAdapter mTocViewAdapter;
    private final ListView mTocView;

    public TocViewManager(final ListView tocView, DrawerLayout drawerLayout, final Listener listener) {
        mTocViewAdapter = new TocViewAdapter(LayoutInflater.from(tocView.getContext()));
        mTocView = tocView;
        mTocView.setAdapter(mTocViewAdapter);
        // A tap resolves the article at that position and hands its first page to the listener
        // before closing.
        mTocView.setOnItemClickListener((parent, view, position, id) -> {
            Article article = (Article)mTocViewAdapter.getItem(position);
            listener.onTocItemClicked(article.getFirstPage());

            closeDrawer();
        });

        mDrawerLayout = drawerLayout;
        mDrawerLayout.addDrawerListener(this);
        setAllowSwipe(false);
    }

    /**
     * Swiping the drawer open is only allowed while the drawer is open; otherwise it stays locked closed.
     */
    private void setAllowSwipe(boolean allowSwipe) {
        if (allowSwipe) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * True only when the adapter has entries; the drawer state is not checked.
     */
    public boolean canDrawerOpen() {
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

    public void openDrawer(int topPageIndex) {
        /* The TOC is indexed by page number, not page index.
         */
        topPageIndex += 1;

        // Walking backwards selects the last entry whose first page is at or before the page. For
        // example, index 4 becomes page 5, and with entries starting at pages 1, 3 and 7 it
        // selects position 1. If no entry qualifies, the selection is left as it was.
        for (int ii = mTocViewAdapter.getCount() - 1; ii >= 0; --ii) {
            Article article = (Article)mTocViewAdapter.getItem(ii);
            if (topPageIndex >= article.getIndexOfFirstPageForDisplay()) {
                mTocView.setSelection(ii);
                break;
            }
        }

        if (!mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.openDrawer(mTocView);
        }
    }

    public void setTocList(List<Article> tocEntries) {
        mTocViewAdapter.setTocArticles(tocEntries);
    }
}
