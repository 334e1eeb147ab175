package fi.selbenix.swiper;

import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

public interface SwiperSlotAdProvider {
    /**
     * Null when there is no ad to show.
     */
    SlotAdFlight nextFlight();

    AdView viewForAdFlight(SlotAdFlight slotAdFlight);
}
