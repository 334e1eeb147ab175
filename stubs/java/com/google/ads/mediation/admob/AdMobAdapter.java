// Stand-in for Google Mobile Ads (pre-20 API), which is not served: only its class literal is
// used (as the key of the AdMob network extras).
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
