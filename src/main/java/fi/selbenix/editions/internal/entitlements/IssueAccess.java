package fi.selbenix.editions.internal.entitlements;

/**
 * Whether the user may open an issue (or everything). UNKNOWN: no entitlement information yet.
 */
public enum IssueAccess {
    HAS_ACCESS("has_access"),
    NO_ACCESS("no_access"),
    UNKNOWN("unknown");

    private final String mStringValue;

    IssueAccess(String stringValue) {
        mStringValue = stringValue;
    }

    public String getStringValue() {
        return mStringValue;
    }
}
