package fi.selbenix.maggio.library.analytics;

import kotlin.collections.MapsKt;

import fi.selbenix.maggio.library.event.LibraryAnalytics;

import java.util.UUID;

import kotlin.Pair;

/**
 * On session start and resume, a new analytics session id is generated and set up for a custom
 * attribute, so it will be sent with events via analytics implementations that support custom
 * attributes.
 */
public final class AnalyticsSessionIdCoordinator {

    private void updateAnalyticsSessionId() {
        // A new random id on every call, so a resumed session is reported under a different id
        // than the one it started with.
        String sessionId = UUID.randomUUID().toString();

        LibraryAnalytics analytics = LibraryAnalytics.INSTANCE;
        analytics.addExternalAttributes(MapsKt.mapOf(new Pair<>("SessionId", sessionId)));
    }

    public final void onResumeSession() {
        updateAnalyticsSessionId();
    }

    public final void onStartSession() {
        updateAnalyticsSessionId();
    }
}
