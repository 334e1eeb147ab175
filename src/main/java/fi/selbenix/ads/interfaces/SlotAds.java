/*
 * Slot ad API: registering slot listeners, picking the next SlotAdFlight for a slot and tying a
 * flight to the AdView that shows it. The pageViewDidOccur variants are deprecated.
 */
package fi.selbenix.ads.interfaces;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

public interface SlotAds {
    void addSlotListener(AdManager.SlotListener listener);

    void removeSlotListener(AdManager.SlotListener listener);

    @Deprecated
    void pageViewDidOccur();

    @Deprecated
    void pageViewDidOccur(String slot);

    @Deprecated
    void pageViewDidOccur(String slotName, String userInfo);

    SlotAdFlight nextFlightForSlot(String slot);

    void registerAdViewWithSlotAd(AdView adView, SlotAdFlight slotAdFlight);
}
