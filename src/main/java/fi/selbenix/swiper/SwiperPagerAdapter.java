/*
 * Adapts a Swiper.DataSource to a ViewPager PagerAdapter and turns pager events into
 * Swiper.Delegate callbacks. Each created page is wrapped in an Item that records its current
 * position. insertPage, removePage and reloadData shift or invalidate those positions before
 * calling notifyDataSetChanged, so that getItemPosition reports the new positions or
 * POSITION_NONE. setPrimaryItem tracks the current page and sends disappear and appear callbacks
 * when it changes. During an insert or removal a flag holds these back, and removePage sends its
 * own pair instead. The constructor registers the adapter as the data source's listener, so a data
 * change also triggers notifyDataSetChanged.
 */
package fi.selbenix.swiper;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fi.selbenix.common.Log;

import java.util.HashSet;
import java.util.Set;

public class SwiperPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener, Swiper.DataSource.Listener {

    /**
     * Item overrides neither equals nor hashCode, so mItems keys each instance by identity.
     */
    public static class Item {
        public View view;
        public int  index;

        private Item() {}

        @NonNull
        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Item{");
            sb.append("view=").append(view);
            sb.append(", index=").append(index);
            sb.append('}');
            return sb.toString();
        }
    }

    @NonNull
    private final Swiper.DataSource mDataSource;
    @NonNull
    private final Swiper.Delegate   mDelegate;

    private final Set<Item>         mItems = new HashSet<>();

    /**
     * -1 until the pager first calls setPrimaryItem.
     */
    private int                     mCurrentPageIndex = -1;
    /**
     * Set only around notifyDataSetChanged inside insertPage and removePage.
     */
    private boolean                 mIsInsertingOrRemovingPages = false;

    public SwiperPagerAdapter(@NonNull Swiper.DataSource dataSource, @NonNull Swiper.Delegate delegate) {
        mDataSource = dataSource;
        mDelegate = delegate;
        dataSource.setListener(this);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (!(object instanceof Item)) {
            return;
        }

        Item item = (Item) object;

        container.removeView(item.view);
        Log.debug("destroyItem: " + item);
        // The data source receives the position the pager passes in, not item.index.
        mDataSource.onDidRemovePage(item.view, position);
        mItems.remove(item);
    }

    @Override
    public int getCount() {
        Log.verbose("");
        return mDataSource.getPageCount();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        if (!(object instanceof Item)) {
            throw new IllegalStateException();
        }

        Item item = (Item) object;
        Log.debug("object: " + item);

        // The pager asks for this after notifyDataSetChanged, so shifted indexes move pages and
        // POSITION_NONE destroys them.
        return item.index;
    }

    public void insertPage(int index) {
        for (Item item : mItems) {
            Log.debug("insertPage before: " + item);
            // Inserting at 2 moves items at 2 and 3 to 3 and 4, while items at 0 and 1 stay put.
            if (item.index >= index) {
                item.index++;
            }
            Log.debug("insertPage after: " + item);
        }

        mIsInsertingOrRemovingPages = true;
        notifyDataSetChanged();
        mIsInsertingOrRemovingPages = false;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = mDataSource.getContentForPage(position, container.getContext());
        container.addView(view);

        Item item = new Item();
        item.view = view;
        item.index = position;
        mItems.add(item);
        Log.debug("instantiateItem: " + item);

        return item;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        if (!(object instanceof Item)) {
            throw new IllegalStateException();
        }

        Item item = (Item) object;
        Log.verbose("view = " + view + ", item = " + item);

        // Once an item is invalidated with POSITION_NONE, it no longer claims its view.
        return view == item.view && item.index != PagerAdapter.POSITION_NONE;
    }

    @Override
    public void onDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // Pans always run from the given position to the next one, with positionOffset as the
        // fraction scrolled between them.
        mDelegate.onPan(positionOffset, position, position + 1);
    }

    @Override
    public void onPageSelected(final int position) {
    }

    private void postOnPageDidAppear(int position) {
        // Appearance is skipped when there are no pages, for example after a reload to empty data.
        if (getCount() > 0) {
            mDelegate.onPageDidAppear(position);
        }
    }

    private void postOnPageDidDisappear(int position) {
        mDelegate.onPageDidDisappear(position);
    }

    public void reloadData() {
        for (Item item : mItems) {
            // Invalidating every item makes the pager destroy all current pages and request them
            // again.
            item.index = POSITION_NONE;
        }
        // The delegate sees the current page disappear and reappear at the same index around the
        // reload.
        if (mCurrentPageIndex >= 0) {
            postOnPageDidDisappear(mCurrentPageIndex);
        }
        notifyDataSetChanged();
        if (mCurrentPageIndex >= 0) {
            postOnPageDidAppear(mCurrentPageIndex);
        }
    }

    public void removePage(int index) {
        for (Item item : mItems) {
            Log.debug("removePage before: " + item);
            // Removing 2 marks the item at 2 as POSITION_NONE and moves the item at 3 to 2.
            if (item.index == index) {
                item.index = POSITION_NONE;
            } else if (item.index > index) {
                item.index--;
            }
            Log.debug("removePage after: " + item);
        }

        boolean isRemovingCurrentPage = (index == mCurrentPageIndex);
        mIsInsertingOrRemovingPages = true;
        if (isRemovingCurrentPage) {
            postOnPageDidDisappear(mCurrentPageIndex);
        }
        notifyDataSetChanged();
        if (isRemovingCurrentPage) {
            // mCurrentPageIndex is read again here because setPrimaryItem may have changed it
            // during notifyDataSetChanged.
            postOnPageDidAppear(mCurrentPageIndex);
        }
        mIsInsertingOrRemovingPages = false;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        int oldPageIdx = mCurrentPageIndex;
        // Updated even while callbacks are held back, so later changes compare against the real
        // current page.
        mCurrentPageIndex = position;

        Log.debug("setPrimaryItem: " + position);
        if (!mIsInsertingOrRemovingPages && oldPageIdx != position) {
            if (oldPageIdx >= 0) {
                postOnPageDidDisappear(oldPageIdx);
            }
            postOnPageDidAppear(position);
        }
    }

}
