package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

/**
 * Decides where ad pages go among a Swiper's content pages and translates between swiper indexes
 * (ads included) and origin indexes (content only).
 */
public interface AdViewDisplayPolicy {
    boolean isAdIndex(int swiperIndex);

    int getAdViewCount();

    int originIndex(int swiperIndex);

    int swiperIndex(int originIndex);

    View getAdViewForPage(int pageIndex, Context context);

    void onPageAppeared(Swiper swiper, int pageIndex, boolean wasOverridden, boolean isFirstAppearance);

    void onPageDisappeared(Swiper swiper, int pageIndex, boolean wasOverridden);

    boolean areAppearanceCallbacksDisabled();

    void onWillReloadData(int newDataSourcePageCount);

    void onDidReloadData();

    void onRemovedPage(View view, int pageIndex, boolean wasOverridden);
}
