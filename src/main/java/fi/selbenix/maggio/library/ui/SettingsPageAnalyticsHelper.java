/*
 * Reports settings page events: opening the page updates the shared screen tracker before writing
 * an analytics event, and a change of the offline download setting is logged with the mode's enum
 * name.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;

/**
 * Analytics events of the settings page.
 */
public final class SettingsPageAnalyticsHelper {
    private SettingsPageAnalyticsHelper() {
    }

    public static void onUserOpenedSettings() {
        // The screen tracker is updated first, so its listeners see "Settings" before the event is
        // written.
        ScreenTrackerHolder.INSTANCE.getScreenTracker().currentScreenChanged("Settings");
        LibraryAnalytics.INSTANCE.write(Event.create("Opened settings"));
    }

    public static void onOfflineDownloadSettingChanged(NewsOfflineDownloadMode mode) {
        LibraryAnalytics.INSTANCE.write(Event.create("Changed offline download setting").withAttribute("Mode", mode.name()));
    }
}
