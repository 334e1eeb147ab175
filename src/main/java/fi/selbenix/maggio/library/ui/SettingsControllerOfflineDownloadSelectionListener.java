/*
 * Selection listener for the news offline download toggle. It maps the toggle index to a download
 * mode, reports the change to analytics and then stores the mode in the user profile.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;
import fi.selbenix.maggio.library.ui.view.MultiToggle;

public final class SettingsControllerOfflineDownloadSelectionListener
        implements MultiToggle.SelectionListener {

    public final UserProfile profile;

    @Override
    public final void onSelectionChanged(int index) {
        // Every index other than 0 triggers a preload, even one above 2 that is then ignored
        // below. No preload happens when the holder has no factory.
        if (index != 0) {
            NewsFeedProviderFactory newsFeedProviderFactory =
                    NewsFeedProviderFactoryHolder.INSTANCE.getFactory();
            if (newsFeedProviderFactory != null) {
                newsFeedProviderFactory.preloadCurrentFeeds();
            }
        }
        NewsOfflineDownloadMode downloadMode;
        if (index == 0) {
            downloadMode = NewsOfflineDownloadMode.NEVER;
        } else if (index == 1) {
            downloadMode = NewsOfflineDownloadMode.WIFI;
        } else if (index == 2) {
            downloadMode = NewsOfflineDownloadMode.ALWAYS;
        } else {
            // Unknown indexes return here, leaving analytics and the profile untouched, although a
            // preload may already have started.
            return;
        }
        SettingsPageAnalyticsHelper.onOfflineDownloadSettingChanged(downloadMode);
        profile.setNewsOfflineDownloadMode(downloadMode);
    }

    public SettingsControllerOfflineDownloadSelectionListener(UserProfile profile) {
        this.profile = profile;
    }
}
