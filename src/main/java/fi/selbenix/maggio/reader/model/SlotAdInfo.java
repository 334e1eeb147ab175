package fi.selbenix.maggio.reader.model;

import fi.selbenix.ads.SlotAdFlight;

/**
 * A slot ad flight the ad library handed out, and the spread index (counted before any slot ad
 * is inserted) in front of which it is shown.
 */
public class SlotAdInfo {
    private final int mSpreadIndex;
    private final SlotAdFlight mSlotAdFlight;

    public SlotAdInfo(int spreadIndex, SlotAdFlight slotAdFlight) {
        mSpreadIndex = spreadIndex;
        mSlotAdFlight = slotAdFlight;
    }

    public int getSpreadIndex() {
        return mSpreadIndex;
    }

    public SlotAdFlight getSlotAdFlight() {
        return mSlotAdFlight;
    }
}
