package fi.selbenix.editions.internal.entitlements;

/**
 * Where the current entitlements came from: none, in-app purchases, or the signed-in account.
 */
public enum EntitlementsSource {
    NONE,
    IAP,
    LOGIN
}
