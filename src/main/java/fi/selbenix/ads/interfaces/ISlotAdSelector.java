package fi.selbenix.ads.interfaces;

public interface ISlotAdSelector {
    /**
     * Returns the ad info JSON for the slot, or null when there is no ad.
     */
    String getAd(String slot);

    String getAdList();

    String getState();

    void setState(String state);

    void enableAd(String identifier);

    void adDidDisplay(String identifier, String slot);

    void adDidNotDisplay(String identifier, String slot);

    void release();
}
