// Stand-in for Google Mobile Ads (pre-20 API), which is not served: only the members the app
// calls. It loads no ad: every loadAd reports "no fill" (error code 3) to the listener on the
// main thread.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {
    public static final int ERROR_CODE_NO_FILL = 3;

    private String mAdUnitId;
    private AdSize[] mAdSizes;
    private boolean mManualImpressionsEnabled;
    private AdListener mAdListener;
    private boolean mDestroyed;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        if (adSizes == null || adSizes.length == 0) {
            throw new IllegalArgumentException("The supported ad sizes must contain at least one valid ad size.");
        }
        mAdSizes = adSizes;
    }

    public void setManualImpressionsEnabled(boolean enabled) {
        mManualImpressionsEnabled = enabled;
    }

    /** No app event listener is ever set here. */
    public Object getAppEventListener() {
        return null;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    public void loadAd(PublisherAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mDestroyed && mAdListener != null) {
                mAdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public void recordManualImpression() {
    }

    public void destroy() {
        mDestroyed = true;
        mAdListener = null;
    }
}
