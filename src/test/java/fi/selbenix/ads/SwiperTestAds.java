/*
 * Gives tests in other packages a slot-ads AdManager whose downloads have finished, reusing the
 * package-private setup and waiting of AdsTestSupport.
 */
package fi.selbenix.ads;

import java.util.function.BooleanSupplier;

/** Test support for other packages: an AdManager whose slot ads have downloaded. */
public final class SwiperTestAds {
    private SwiperTestAds() {
    }

    public static AdManager readySlotAds(String appId) throws Exception {
        // Starts the stub server first, then blocks in await until onAllAdsDownloaded sets the
        // flag, failing after the 20-second limit that await uses.
        AdsTestSupport.server();
        AdManager manager = AdsTestSupport.createAdManager(AdsTestSupport.app(), appId);
        boolean[] done = new boolean[1];
        manager.addSlotListener(new AdManager.SlotListener() {
            @Override
            public void onAdAvailable(SlotAdFlight slotAdFlight, String userInfo) {
            }

            @Override
            public void onAllAdsDownloaded() {
                done[0] = true;
            }
        });
        manager.setUsesSlotAds();
        AdsTestSupport.await("slot ads", () -> done[0]);
        return manager;
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        AdsTestSupport.await(what, condition);
    }
}
