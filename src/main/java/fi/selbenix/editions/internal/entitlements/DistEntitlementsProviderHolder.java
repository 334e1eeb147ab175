/*
 * Enum singleton holding the DistEntitlementsProvider passed to configure; a later configure
 * replaces it, and the getter returns the last one set.
 */
package fi.selbenix.editions.internal.entitlements;

public enum DistEntitlementsProviderHolder {
    INSTANCE;

    private DistEntitlementsProvider mDistEntitlementsProvider;

    public void configure(DistEntitlementsProvider distEntitlementsProvider) {
        mDistEntitlementsProvider = distEntitlementsProvider;
    }

    /**
     * Null until configured.
     */
    public DistEntitlementsProvider getDistEntitlementsProvider() {
        return mDistEntitlementsProvider;
    }
}
