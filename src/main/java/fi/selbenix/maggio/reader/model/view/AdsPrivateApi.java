/*
 * Looks up the no-argument methods invalidate on SlotAdFlight and isDownloadingSlotAds on
 * AdManager by reflection, makes them accessible and invokes them on a given instance. Each
 * wrapper catches any exception and logs it. On failure, invalidation does nothing and the
 * downloading check reports false.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Log;

import java.lang.reflect.Method;

public class AdsPrivateApi {
    public static Method getInvalidateSlotAdFlightMethod() throws Exception {
        return SlotAdFlight.class.getDeclaredMethod("invalidate");
    }

    public static Method getIsDownloadingSlotAdsMethod() throws Exception {
        return AdManager.class.getDeclaredMethod("isDownloadingSlotAds");
    }

    public static void invalidateSlotAdFlight(SlotAdFlight slotAdFlight) {
        try {
            Method method = getInvalidateSlotAdFlightMethod();
            method.setAccessible(true);
            method.invoke(slotAdFlight);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public static boolean isDownloadingSlotAds(AdManager adManager) {
        try {
            Method method = getIsDownloadingSlotAdsMethod();
            method.setAccessible(true);
            // A failed lookup or invoke, or a null result that is unboxed, is caught here and
            // logged.
            return (boolean) method.invoke(adManager);
        } catch (Exception e) {
            Log.error(e);
        }
        return false;
    }
}
