package fi.selbenix.ads;

/**
 * One ad chosen for one slot. A flight that is dropped without ever being put in an ad view
 * reports the ad as not displayed.
 */
public class SlotAdFlight {
    private final Ad mAd;
    private final String mSlotName;
    private final Runnable mOnNotDisplayed;
    private boolean mUsedInAdView;
    private boolean mInvalidated;

    public SlotAdFlight(Ad ad, String slotName, Runnable onNotDisplayed) {
        mAd = ad;
        mSlotName = slotName;
        mOnNotDisplayed = onNotDisplayed;
    }

    public Ad getAd() {
        return mAd;
    }

    public String getSlotName() {
        return mSlotName;
    }

    public void setUsedInAdView() {
        mUsedInAdView = true;
    }

    void invalidate() {
        if (mInvalidated) {
            return;
        }
        mInvalidated = true;
        if (!mUsedInAdView && mOnNotDisplayed != null) {
            mOnNotDisplayed.run();
        }
    }
}
