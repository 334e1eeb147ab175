/*
 * Hosts a SwiperViewPager that fills this layout and implements Swiper on top of it. A
 * SwiperPagerAdapter serves as both the pager's adapter and its page-change listener. Page counts
 * come from the data source. insertPage and removePage forward to the adapter and then move the
 * pager's current item, so the same page stays on screen.
 */
package fi.selbenix.swiper;

import android.content.Context;

import androidx.appcompat.widget.LinearLayoutCompat;

import fi.selbenix.common.Log;

public class SwiperView extends LinearLayoutCompat implements Swiper {

    private final DataSource mDataSource;
    private final SwiperViewPager mViewPager;
    private final SwiperPagerAdapter mPagerAdapter;

    public SwiperView(Context context) {
        super(context);
        // Always throws, because the view needs a data source and a delegate; use the
        // three-argument constructor.
        throw new IllegalAccessError("Do not use this constructor");
    }

    public SwiperView(Context context, DataSource dataSource, Delegate delegate) {
        super(context);
        mDataSource = dataSource;

        // Create a pager adapter for the view pager
        mPagerAdapter = new SwiperPagerAdapter(mDataSource, delegate);

        // Create a view pager
        mViewPager = new SwiperViewPager(context);
        mViewPager.setLayoutParams(new LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT,
            LinearLayoutCompat.LayoutParams.MATCH_PARENT));
        mViewPager.addOnPageChangeListener(mPagerAdapter);
        mViewPager.setAdapter(mPagerAdapter);
        // One page is kept alive on each side of the current page.
        mViewPager.setOffscreenPageLimit(1);
        addView(mViewPager);
    }

    // Swiper
    // -------------

    @Override
    public int getCurrentPageIndex() {
        // An empty data source gives -1 instead of the pager's current item.
        if (mDataSource.getPageCount() > 0) {
            return mViewPager.getCurrentItem();
        }
        return -1;
    }

    @Override
    public void setCurrentPageIndex(int currentPageIndex, boolean animated) {
        Log.debug("setCurrentPageIndex: " + currentPageIndex + ", " + animated);
        mViewPager.setCurrentItem(currentPageIndex, animated);
    }

    @Override
    public int getPageCount() {
        return mDataSource.getPageCount();
    }

    @Override
    public void reloadData() {
        Log.debug("reloadData");
        mPagerAdapter.reloadData();
    }

    @Override
    public void insertPage(int pageIndex) {
        Log.debug("insertPage: " + pageIndex);

        int currentPageIndex = mViewPager.getCurrentItem();
        mPagerAdapter.insertPage(pageIndex);

        // An insert at or before the current page pushes it up by one. For example, with current
        // 3, an insert at 2 moves the pager to 4 without animation, keeping the same page shown.
        if (pageIndex <= currentPageIndex) {
            mViewPager.setCurrentItem(currentPageIndex + 1, false);
        }
    }

    @Override
    public void removePage(int pageIndex) {
        Log.debug("removePage: " + pageIndex);

        int currentPageIndex = mViewPager.getCurrentItem();
        mPagerAdapter.removePage(pageIndex);

        // Only a removal strictly before the current page shifts it down; removing the current
        // page itself leaves the index as is.
        if (pageIndex < currentPageIndex) {
            mViewPager.setCurrentItem(currentPageIndex - 1, false);
        }
    }

    public void setSwipeEnabled(final boolean isSwipeEnabled) {
        mViewPager.setSwipeEnabled(isSwipeEnabled);
    }
}
