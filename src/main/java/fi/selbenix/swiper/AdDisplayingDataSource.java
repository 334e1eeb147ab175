/*
 * Puts ad pages among the pages of an origin data source, using an AdViewDisplayPolicy to decide
 * which swiper indexes are ads and to map indexes both ways. Toward the real Swiper it acts as the
 * data source and delegate. Swiper indexes are turned into origin indexes before content requests,
 * removals and appearance or pan callbacks go to the origin objects. It also implements Swiper, so
 * callers can pass origin indexes to insertPage, removePage and setCurrentPageIndex, which are
 * turned into swiper indexes before being forwarded. setOriginDataSource and setSwiper must be
 * called before pages are requested or reloadData runs.
 */
package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AdDisplayingDataSource implements Swiper, Swiper.DataSource, Swiper.Delegate,
        Swiper.DataSource.Listener {

    /**
     * Decides which swiper indexes hold ads, supplies their views, converts indexes in both
     * directions, and is told about removals, appearances and reloads.
     */
    @NonNull
    private final AdViewDisplayPolicy         mAdViewPolicy;

    // Swiper instances refer to AdDisplayingDataSource as the data source (so that we are able to
    // transform requests for page indexes as appropriate) while AdDisplayingDataSource uses
    // an actual data source and an actual delegate for the non-ad pages.
    @Nullable
    private Swiper.DataSource                 mOriginDataSource;
    @Nullable
    private Swiper.DataSource.Listener        mDataSourceListener;
    @Nullable
    private Swiper.Delegate                   mOriginDelegate;
    @NonNull
    private Swiper                            mSwiper;

    /**
     * An origin index, not a swiper index, so showing an ad page leaves it unchanged; reloadData
     * resets it to 0.
     */
    private int                               mLastNonAdPageIndex;
    /**
     * Stays true until the first appearance callback that the policy does not suppress.
     */
    private boolean                           mIsFirstAppearance = true;

    public AdDisplayingDataSource(@NonNull AdViewDisplayPolicy adViewPolicy) {
        mAdViewPolicy = adViewPolicy;
    }

    @NonNull
    @Override
    public View getContentForPage(int index, @NonNull Context context) {
        // Ad pages come straight from the policy, and the origin source never sees their indexes.
        if (mAdViewPolicy.isAdIndex(index)) {
            return mAdViewPolicy.getAdViewForPage(index, context);
        }

        int pageIndex = mAdViewPolicy.originIndex(index);
        return mOriginDataSource.getContentForPage(pageIndex, context);
    }

    @Override
    public int getCurrentPageIndex() {
        return mLastNonAdPageIndex;
    }

    @Override
    public int getPageCount() {
        int pageCount = mOriginDataSource.getPageCount();
        // Total is origin pages plus ads, e.g. 10 origin pages and 2 ads give 12.
        return pageCount + mAdViewPolicy.getAdViewCount();
    }

    @Nullable
    public View getSwiperView() {
        // Null when the swiper set through setSwiper is not itself a View.
        return mSwiper instanceof View ? (View) mSwiper : null;
    }

    @Override
    public void insertPage(int index) {
        // The caller's origin index is turned into the swiper position that currently shows that
        // page.
        int swiperIndex = mAdViewPolicy.swiperIndex(index);
        mSwiper.insertPage(swiperIndex);
    }

    @Override
    public void onDataChanged() {
        // Reached because setOriginDataSource registers this object as the origin's listener.
        if (mDataSourceListener != null) {
            mDataSourceListener.onDataChanged();
        }
    }

    @Override
    public void onDidRemovePage(@NonNull View view, int index) {
        boolean isAdIndex = mAdViewPolicy.isAdIndex(index);

        // Only content pages are forwarded to the origin, but the policy hears about both kinds.
        if (!isAdIndex) {
            int originIndex = mAdViewPolicy.originIndex(index);
            mOriginDataSource.onDidRemovePage(view, originIndex);
        }

        mAdViewPolicy.onRemovedPage(view, index, isAdIndex);
    }

    @Override
    public void onPageDidAppear(int index) {
        // When disabled, neither the delegate nor the policy is called, and mIsFirstAppearance
        // stays true.
        if (mAdViewPolicy.areAppearanceCallbacksDisabled()) {
            return;
        }

        boolean isAdIndex = mAdViewPolicy.isAdIndex(index);
        // Read before clearing, so only the first reported appearance passes true to the policy.
        boolean isFirstAppearance = mIsFirstAppearance;
        mIsFirstAppearance = false;

        if (!isAdIndex) {
            mLastNonAdPageIndex = mAdViewPolicy.originIndex(index);
            if (mOriginDelegate != null) {
                mOriginDelegate.onPageDidAppear(mLastNonAdPageIndex);
            }
        }

        if (mSwiper != null) {
            mAdViewPolicy.onPageAppeared(mSwiper, index, isAdIndex, isFirstAppearance);
        }
    }

    @Override
    public void onPageDidDisappear(int index) {
        if (mAdViewPolicy.areAppearanceCallbacksDisabled()) {
            return;
        }

        boolean isAdIndex = mAdViewPolicy.isAdIndex(index);

        if (!isAdIndex) {
            int pageIndex = mAdViewPolicy.originIndex(index);
            if (mOriginDelegate != null) {
                mOriginDelegate.onPageDidDisappear(pageIndex);
            }
        }

        if (mSwiper != null) {
            mAdViewPolicy.onPageDisappeared(mSwiper, index, isAdIndex);
        }
    }

    @Override
    public void onPan(float percentage, int index1, int index2) {
        // Ad pages are reported as -1, and a pan between two ad pages is not forwarded at all.
        int originIndex1 = mAdViewPolicy.isAdIndex(index1) ? -1 : mAdViewPolicy.originIndex(index1);
        int originIndex2 = mAdViewPolicy.isAdIndex(index2) ? -1 : mAdViewPolicy.originIndex(index2);

        if (mOriginDelegate != null && (originIndex1 != -1 || originIndex2 != -1)) {
            mOriginDelegate.onPan(percentage, originIndex1, originIndex2);
        }
    }

    @Override
    public void reloadData() {
        mLastNonAdPageIndex = 0;
        // The policy gets the origin count before the swiper reloads and is told afterwards that
        // the reload finished.
        mAdViewPolicy.onWillReloadData(mOriginDataSource.getPageCount());
        mSwiper.reloadData();
        mAdViewPolicy.onDidReloadData();
    }

    @Override
    public void removePage(int index) {
        int swiperIndex = mAdViewPolicy.swiperIndex(index);
        mSwiper.removePage(swiperIndex);
    }

    @Override
    public void setCurrentPageIndex(int index, boolean animated) {
        int swiperIndex = mAdViewPolicy.swiperIndex(index);
        // Stored as an origin index to match what getCurrentPageIndex returns.
        mLastNonAdPageIndex = index;
        mSwiper.setCurrentPageIndex(swiperIndex, animated);
    }

    @Override
    public void setListener(@Nullable Swiper.DataSource.Listener listener) {
        mDataSourceListener = listener;
    }

    public void setOriginDataSource(@NonNull Swiper.DataSource originDataSource) {
        mOriginDataSource = originDataSource;
        // Registers this object so that changes in the origin reach mDataSourceListener through
        // onDataChanged.
        mOriginDataSource.setListener(this);
    }

    public void setOriginDelegate(@Nullable Swiper.Delegate originDelegate) {
        mOriginDelegate = originDelegate;
    }

    public void setSwiper(@NonNull Swiper swiper) {
        // insertPage, removePage, setCurrentPageIndex and reloadData use this without a null
        // check.
        mSwiper = swiper;
    }

}
