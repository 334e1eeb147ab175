package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.ISlotAdSelector;

/**
 * Stands in until a stored or downloaded selector is there: it has no ads and no state.
 */
public class PreInitSlotAdSelector implements ISlotAdSelector {
    @Override
    public String getAd(String slot) {
        return null;
    }

    @Override
    public String getAdList() {
        return null;
    }

    @Override
    public String getState() {
        return null;
    }

    @Override
    public void setState(String state) {
    }

    @Override
    public void enableAd(String identifier) {
    }

    @Override
    public void adDidDisplay(String identifier, String slot) {
    }

    @Override
    public void adDidNotDisplay(String identifier, String slot) {
    }

    @Override
    public void release() {
    }
}
