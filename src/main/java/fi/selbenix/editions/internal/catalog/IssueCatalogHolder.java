/*
 * Enum singleton holding the IssueCatalog passed to configure; a later configure replaces the
 * earlier catalog.
 */
package fi.selbenix.editions.internal.catalog;

public enum IssueCatalogHolder {
    INSTANCE;

    private IssueCatalog mIssueCatalog;

    public void configure(IssueCatalog issueCatalog) {
        mIssueCatalog = issueCatalog;
    }

    /**
     * Null until configured.
     */
    public IssueCatalog getIssueCatalog() {
        return mIssueCatalog;
    }
}
