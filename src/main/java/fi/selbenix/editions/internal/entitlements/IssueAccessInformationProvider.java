/*
 * Contract for answering whether the user may open one catalog entry or all of them, for naming
 * where the entitlements came from, and for notifying listeners when access information changes or
 * fails to update.
 */
package fi.selbenix.editions.internal.entitlements;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

public interface IssueAccessInformationProvider {

    interface Listener {
        void issueAccessInformationProviderDidUpdateAccessInformation(IssueAccessInformationProvider issueAccessInformationProvider);

        void issueAccessInformationUpdateDidFailWithError(IssueAccessInformationProvider issueAccessInformationProvider, Exception e);
    }

    IssueAccess accessToIssue(CatalogEntry issue);

    IssueAccess accessToEverything();

    EntitlementsSource getIdentifier();

    void addAccessInformationUpdatesListener(Listener listener);
}
