/*
 * Turns an analytics event into one that carries an issue's five details, taken from an
 * IssueAnalyticsInformation, under fixed attribute names.
 */
package fi.selbenix.maggio.library.analytics;

import androidx.annotation.NonNull;

import fi.selbenix.common.analytics.Event;

public class IssueEventDecorator {
    /**
     * The class only offers a static method, so the private constructor keeps it from being
     * instantiated.
     */
    private IssueEventDecorator() {
    }

    /**
     * Adds the issue's product and issue attributes, as the reader's events name them.
     */
    public static Event decorate(@NonNull Event event, @NonNull IssueAnalyticsInformation info) {
        return event
                .withAttribute("ProductName", info.productName)
                .withAttribute("IssueName", info.issueName)
                .withAttribute("ProductTag", info.productTag)
                .withAttribute("IssueGuid", info.issueGuid)
                .withAttribute("IssuePublishDate", info.publishDate);
    }
}
