/*
 * An enum singleton holding one shared UrlAnalyticsDecorator. configureUrlAnalyticsDecorator
 * replaces it, and decorator() returns null until that is first called.
 */
package fi.selbenix.common.analytics;

import fi.selbenix.common.interfaces.AnalyticsContextProvider;

public enum UrlAnalyticsDecoratorHolder {
    INSTANCE;

    private UrlAnalyticsDecorator mUrlDecorator;

    public void configureUrlAnalyticsDecorator(final AnalyticsContextProvider contextProvider) {
        mUrlDecorator = new UrlAnalyticsDecorator(contextProvider);
    }

    public UrlAnalyticsDecorator decorator() {
        return mUrlDecorator;
    }
}
