/*
 * Copies five issue details out of a catalog entry once, when it is built, so later analytics
 * events carry those values even if the entry changes afterwards.
 */
package fi.selbenix.maggio.library.analytics;

import androidx.annotation.NonNull;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

/**
 * The issue details that analytics events about an issue carry.
 */
public class IssueAnalyticsInformation {
    /**
     * These fields are package-private so IssueEventDecorator, in the same package, can read them
     * directly.
     */
    final String productName;
    final String issueName;
    final String productTag;
    final String issueGuid;
    final String publishDate;

    public IssueAnalyticsInformation(@NonNull CatalogEntry entry) {
        productName = entry.getProductName();
        issueName = entry.getName();
        productTag = entry.getProductTag();
        issueGuid = entry.getGuid();
        publishDate = entry.getPublishDateString();
    }
}
