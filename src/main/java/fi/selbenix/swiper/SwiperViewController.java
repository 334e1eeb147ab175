/*
 * Builds the swiper stack in three parts. A SwiperSlotAdViewPolicy uses this controller as its ad
 * provider, an AdDisplayingDataSource wraps the caller's data source and delegate with that
 * policy, and a SwiperView uses the wrapper as both its data source and its delegate. The wrapper
 * is then given the view, and getSwiper hands out the wrapper instead of the view. Ads are
 * supplied only after configureSlotAds sets an ad manager and a slot name.
 */
package fi.selbenix.swiper;

import android.content.Context;
import android.graphics.Color;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

public class SwiperViewController implements SwiperSlotAdProvider {

    private final Context mContext;
    private final SwiperView mSwiperView;
    private final AdDisplayingDataSource mAdDisplayingDataSource;

    private AdManager mAdManager;
    private String mSlotName;

    /**
     *  Used to create instance of SwiperViewController
     */
    public SwiperViewController(Context context, Swiper.DataSource dataSource, Swiper.Delegate delegate) {
        mContext = context;

        AdViewDisplayPolicy adViewPolicy = new SwiperSlotAdViewPolicy(this);
        mAdDisplayingDataSource = new AdDisplayingDataSource(adViewPolicy);
        mAdDisplayingDataSource.setOriginDataSource(dataSource);
        mAdDisplayingDataSource.setOriginDelegate(delegate);
        mSwiperView = new SwiperView(context, mAdDisplayingDataSource, mAdDisplayingDataSource);
        // The view needed the wrapper to be built, so the wrapper is linked back to the view only
        // afterwards.
        mAdDisplayingDataSource.setSwiper(mSwiperView);
    }

    /**
     * Call this method if you want to automatically inject ad pages into Swiper
     */
    public void configureSlotAds(AdManager adManager, String slotName) {
        mAdManager = adManager;
        mSlotName = slotName;
    }

    public SwiperView getSwiperView() {
        return mSwiperView;
    }

    public Swiper getSwiper() {
        return mAdDisplayingDataSource;
    }

    //SwiperSlotAdProvider
    @Override
    public SlotAdFlight nextFlight() {
        // Until configureSlotAds has set both values, no flight is returned and the policy inserts
        // no ad pages.
        if (mAdManager != null && mSlotName != null) {
            return mAdManager.nextFlightForSlot(mSlotName);
        }
        return null;
    }
    @Override
    public AdView viewForAdFlight(final SlotAdFlight normalAdFlight) {
        // Each call makes a new AdView; the policy asks once per side of the visible page, so one
        // flight can back two views.
        AdView adView = new AdView(mContext);
        adView.setBackgroundColor(Color.BLACK);
        adView.configure(normalAdFlight, null);
        // The policy asks for a view only after nextFlight has returned a flight, which happens
        // only once an ad manager is set.
        mAdManager.registerAdViewWithSlotAd(adView, normalAdFlight);
        return adView;
    }

    public void setSwipeEnabled(final boolean isSwipeEnabled) {
        mSwiperView.setSwipeEnabled(isSwipeEnabled);
    }
}
