/*
 * Keeps a map from swiper page index to the ad view shown there, and a SwiperIndexMangler that is
 * rebuilt from that map's keys after changes so both hold the same indexes, which isAdIndex
 * checks. When a page appears and no ad views are held, it fetches the next flight from the
 * SwiperSlotAdProvider and inserts ad pages on either side of that page. When ad views are held,
 * it removes each ad page that is not on or next to the current page instead. While pages are
 * being inserted or removed, areAppearanceCallbacksDisabled reports true. Before a data reload, it
 * drops ad views that would fall past the new page count.
 */
package fi.selbenix.swiper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SwiperSlotAdViewPolicy implements AdViewDisplayPolicy {

    /**
     * Starts with no ad indexes; updateIndexMangler replaces it with a new instance built from
     * mAdViews' keys rather than editing it.
     */
    private SwiperIndexMangler mIndexMangler = new SwiperIndexMangler(new HashSet<Integer>());
    private SwiperSlotAdProvider mSlotAdProvider;

    // Map<index, view>
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, AdView> mAdViews = new HashMap<>();

    /**
     * True only while insertAdViewsToSwiper or deleteAdViewsNotAdjacentToCurrentPageFromSwiper
     * runs; it is read through areAppearanceCallbacksDisabled.
     */
    private boolean mIsModifyingViews;

    //AdView that is actually on screen
    private AdView mVisibleAddView;

    public SwiperSlotAdViewPolicy(SwiperSlotAdProvider slotAdProvider) {
        mSlotAdProvider = slotAdProvider;
    }

    @Override
    public boolean isAdIndex(final int swiperIndex) {
        List<Integer> indexes = mIndexMangler.getSortedIndexes();
        // The mangler and the map must hold the same number of indexes; a mismatch means one
        // changed without the other being rebuilt.
        if (indexes.size() != mAdViews.size()) {
            throw new IllegalStateException("indexes size: " + indexes.size() + " adviews size :" + mAdViews.size());
        }
        return mIndexMangler.isOverridden(swiperIndex);
    }

    @Override
    public int getAdViewCount() {
        return mAdViews.size();
    }

    @Override
    public int originIndex(final int swiperIndex) {
        return mIndexMangler.originIndex(swiperIndex);
    }

    @Override
    public int swiperIndex(final int originIndex) {
        return mIndexMangler.swiperIndex(originIndex);
    }

    @Override
    public View getAdViewForPage(final int pageIndex, final Context context) {
        // The context is not used, and a page index with no ad view yields null.
        return mAdViews.get(pageIndex);
    }

    @Override
    public void onPageAppeared(Swiper swiper,
                               int appearPageIndex,
                               boolean wasOverriden,
                               boolean isFirstAppearance) {
        // Only an ad page sets mVisibleAddView; a normal page leaves it as onPageDisappeared left
        // it, which is null.
        if (wasOverriden) {
            mVisibleAddView = mAdViews.get(appearPageIndex);
            mVisibleAddView.didAppear();
        }

        boolean isAddViewsMissing = mAdViews.size() > 0;

        // A first appearance with no ad views held takes neither branch, so no ads are fetched for
        // the initial page.
        if (!isFirstAppearance && !isAddViewsMissing) {
            SlotAdFlight adFlight = mSlotAdProvider.nextFlight();
            if (adFlight != null) {
                mIsModifyingViews = true;
                insertAdViewsToSwiper(swiper, adFlight, appearPageIndex);
                mIsModifyingViews = false;
            }
        } else if (isAddViewsMissing) {
            mIsModifyingViews = true;
            deleteAdViewsNotAdjacentToCurrentPageFromSwiper(swiper);
            mIsModifyingViews = false;
        }

    }

    @Override
    public void onPageDisappeared(final Swiper swiper, final int pageIndex, final boolean wasOverriden) {
        // Cleared for any page, so onWillReloadData keeps an ad view only while it is actually on
        // screen.
        mVisibleAddView = null;
        if (wasOverriden) { //Only to let us know that we actually showed adview
            mAdViews.get(pageIndex).didDisappear();
        }
    }

    @Override
    public boolean areAppearanceCallbacksDisabled() {
        return mIsModifyingViews;
    }

    @Override
    public void onWillReloadData(final int newDataSourcePageCount) {
        // An on-screen ad survives the reload alone, moved to index 0, while every other ad view
        // is invalidated.
        if (mVisibleAddView != null) {
            for (AdView adView : mAdViews.values()) {
                if (adView != mVisibleAddView) {
                    adView.invalidate();
                }
            }
            mAdViews.clear();
            mAdViews.put(0, mVisibleAddView);
        }
        else{
            //Loop through all add views and invalidate them if the page doesn't exist anymore
            int lastIndex = newDataSourcePageCount-1;
            List<Integer> indexes = new ArrayList<>(mAdViews.keySet());
            Collections.sort(indexes);

            for (Integer index : indexes) {
                // Each ad at or before the current last index occupies a slot and extends the
                // range by one. For example, with a new count of 3 (lastIndex 2) and ads at 1, 3
                // and 6: ad 1 makes it 3, ad 3 makes it 4, and ad 6 is invalidated and removed.
                if(index <= lastIndex){
                    lastIndex++;
                    continue;
                }
                AdView adView = mAdViews.get(index);
                adView.invalidate();
                // The entry is removed; updateIndexMangler() below keeps the map and the mangler's
                // indexes equal.
                mAdViews.remove(index);
            }
        }

        updateIndexMangler();
    }


    @Override
    public void onDidReloadData() {
    }

    @Override
    public void onRemovedPage(final View view, final int pageIndex, final boolean wasOverriden) {

    }

    private void insertAdViewsToSwiper(Swiper swiper, final SlotAdFlight adFlight, final int appearPageIndex) {
        int pageCount = swiper.getPageCount();
        AdView adViewBeforeVisiblePage = null;
        AdView adViewAfterVisiblePage = null;

        int lastIndex = pageCount - 1;

        // No ad goes before the first page or after the last. For example, with 5 pages and page 2
        // appearing, one ad is put at 2, which pushes the visible page to 3, and the other goes at
        // 4, right after it.
        if (appearPageIndex != 0) { //Not first page
            adViewBeforeVisiblePage = mSlotAdProvider.viewForAdFlight(adFlight);
        }

        if (appearPageIndex != (lastIndex)) { //Not last page
            adViewAfterVisiblePage = mSlotAdProvider.viewForAdFlight(adFlight);
        }

        if (adViewBeforeVisiblePage != null) {
            mAdViews.put(appearPageIndex, adViewBeforeVisiblePage);
            // The map and the mangler are updated before insertPage, so any lookup the swiper
            // makes during the insert already sees the new ad index.
            updateIndexMangler();
            swiper.insertPage(appearPageIndex);
        }

        if (adViewAfterVisiblePage != null) {
            int index;

            if (adViewBeforeVisiblePage != null) {
                // The first insert shifted the visible page up by one, so the slot after it is two
                // past appearPageIndex.
                index = appearPageIndex + 2;
            } else {
                index = appearPageIndex + 1;
            }

            mAdViews.put(index, adViewAfterVisiblePage);
            updateIndexMangler();
            swiper.insertPage(index);
        }
    }

    private void deleteAdViewsNotAdjacentToCurrentPageFromSwiper(Swiper swiper) {
        int visiblePageIndex = swiper.getCurrentPageIndex();

        // In descending order, each removal shifts only higher indexes down, so it never moves an
        // ad that is still waiting to be checked.
        List<Integer> indexes = mIndexMangler.getReverseSortedIndexes();
        for (Integer index : indexes) {

            boolean shouldLeave = index == visiblePageIndex - 1 || index == visiblePageIndex + 1 || index == visiblePageIndex; //Not removing views from current visible and nearby pages

            if (shouldLeave) {
                continue;
            }

            removeAdPage(swiper, index);

            // Equality was skipped above, so this fires only for ads before the visible page. For
            // example, with visible 5 and ads at 1, 4 and 8: ad 8 is removed, ad 4 is kept, and ad
            // 1 is removed, making the visible index 4.
            if (visiblePageIndex >= index) { //We removed one page before our current visible page so correct the visible page index
                visiblePageIndex--;
            }
        }
    }

    private void removeAdPage(final Swiper swiper, final Integer index) {
        AdView adView = mAdViews.get(index);
        // The view is disposed before its entry is dropped; afterwards the map holds no reference
        // to it.
        adView.dispose();

        mAdViews.remove(index);
        updateIndexMangler();
        if (index > 0) {
            decrementIndexForAllAdViewsGreaterThan(index);
        }
        swiper.removePage(index);
    }

    private void decrementIndexForAllAdViewsGreaterThan(final Integer index) {
        // Ascending order frees each target key before it is reused: with ads at 3 and 4 after
        // removing 2, ad 3 moves to 2 and then ad 4 moves to 3. The list is taken once, so
        // rebuilding the mangler inside the loop does not change the iteration.
        for (Integer adViewIndex : mIndexMangler.getSortedIndexes()) {

            if (adViewIndex > index) {
                AdView adView = mAdViews.get(adViewIndex);
                mAdViews.remove(adViewIndex);
                mAdViews.put((adViewIndex - 1), adView);
                updateIndexMangler();
            }
        }
    }

    private void updateIndexMangler() {
        mIndexMangler = new SwiperIndexMangler(mAdViews.keySet());
    }

}
