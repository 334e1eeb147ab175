// Stand-in for Google Mobile Ads (pre-20 API), which is not served: only the members the app
// calls. It loads no ad.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
