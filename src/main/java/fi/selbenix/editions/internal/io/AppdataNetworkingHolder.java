/*
 * Holds the single `IAppdataNetworking` instance for process-wide lookup; it must be configured
 * before `getAppdataNetworking` is used.
 */
package fi.selbenix.editions.internal.io;

import fi.selbenix.ads.interfaces.IAppdataNetworking;

public enum AppdataNetworkingHolder {
    INSTANCE;

    private IAppdataNetworking mAppdataNetworking; // Set once through configure()

    /**
     * A second configure call with a non-null value already held throws. Configuring with null
     * leaves the holder unconfigured, so a later call is still accepted.
     */
    public void configure(IAppdataNetworking appdataNetworking) {
        if(mAppdataNetworking != null) {
            throw new IllegalStateException("Instance has been configured");
        } else {
            mAppdataNetworking = appdataNetworking;
        }
    }

    public IAppdataNetworking getAppdataNetworking() {
        if (mAppdataNetworking == null) {
            throw new IllegalStateException("Instance has not been configured");
        }
        return mAppdataNetworking;
    }
}
