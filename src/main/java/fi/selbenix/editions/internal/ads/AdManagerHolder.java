/*
 * Single-instance holder for one AdManager, set by configure and read through adManager;
 * isConfigured lets callers check first instead of catching the exception.
 */
package fi.selbenix.editions.internal.ads;

import fi.selbenix.ads.AdManager;

public enum AdManagerHolder {
    INSTANCE;

    private AdManager mAdManager;

    public void configure(AdManager adManager) {
        // Passing null here makes isConfigured false again and makes adManager throw.
        mAdManager = adManager;
    }

    public boolean isConfigured() {
        return mAdManager != null;
    }

    /**
     * Throws until configure has been called.
     */
    public AdManager adManager() {
        if (mAdManager == null) {
            throw new IllegalStateException("Instance has not been configured");
        }
        return mAdManager;
    }
}
