/*
 * Persists user and app settings in the default SharedPreferences and exposes the app
 * configuration parsed from JSON stored there. Authorization, alert identifiers, push topic
 * overrides, zoom, storage location and similar values are read from the preferences on each call
 * and written through one shared editor. The app config is parsed lazily into a static field
 * shared by every instance. That happens on first access, or when the shared AppConfigUpdate
 * reports a change, after which weakly held listeners are notified on the main thread. Config
 * getters return null, false or 0 when no config has been stored or parsed.
 */
package fi.selbenix.maggio.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.editions.internal.model.IssuesEtagStore;
import fi.selbenix.editions.internal.model.IssuesHashStore;
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore;
import fi.selbenix.editions.internal.model.PublisherDataStore;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.ParseUtils;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.io.AppConfigParser;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.io.model.SettingsViewConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.news.model.NewsOfflineDownloadMode;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserProfile implements AppConfigUpdate.Listener
{
    /**
     * Holds the basic authorization; getAuthorization falls back to it only when KEY_AUTH_TOKEN is
     * absent.
     */
    public static final String KEY_AUTHORIZATION = "fi.selbenix.maggio.library.UserProfile.AUTH";
    /**
     * Holds the token already prefixed with MAGGIO_BEARER_KEY by setTokenAuthorization.
     */
    public static final String KEY_AUTH_TOKEN = "fi.selbenix.maggio.library.UserProfile.AUTH_TOKEN";
    private static final String KEY_STORAGE_LOCATION = "fi.selbenix.maggio.library.UserProfile.STORAGE_LOCATION";
    /**
     * Raw JSON of the app config, parsed by updateAppConfig; hasAppConfig only checks that this
     * key exists.
     */
    public static final String KEY_APP_CONFIG = "fi.selbenix.maggio.library.UserProfile.WHO_AM_I";
    public static final String KEY_APP_CONFIG_ETAG = "fi.selbenix.maggio.library.UserProfile.WHO_AM_I_ETAG";
    private static final String KEY_NEWS_OFFLINE_DOWNLOAD_MODE = "fi.selbenix.maggio.library.UserProfile.NEWS_OFFLINE_DOWNLOAD_MODE";
    private static final String KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES = "fi.selbenix.maggio.library.UserProfile.PUSH_NOTIFICATION_TOPIC_OVERRIDES";
    private static final String KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED = "fi.selbenix.maggio.library.UserProfile.USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED";
    private static final String KEY_ZOOM_FACTOR = "fi.selbenix.maggio.library.UserProfile.ZOOM_FACTOR";
    public static final String KEY_EXTERNAL_USER_ID = "fi.selbenix.maggio.library.UserProfile.externalUserId";
    public static final String KEY_USERNAME = "fi.selbenix.maggio.library.UserProfile.USERNAME";
    private static final String KEY_IN_APP_PURCHASE_INFO = "fi.selbenix.maggio.library.UserProfile.inAppPurchaseInfo";
    public static final String EXTERNAL_AUTH_PREFIX = "fi.selbenix.maggio.library.UserProfile.extauth";
    private static final String KEY_LAST_ALERT_IDENTIFIER = "lastAlertIdentifierKey";
    private static final String KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER = "lastIssuesJsonAlertIdentifierKey";
    public static final String MAGGIO_BEARER_KEY = "MaggioBearer";

    private final Context mContext;
    /**
     * One editor created in the constructor and reused by every setter. Each apply or commit
     * writes all changes pending on it, so a put left without apply would be flushed by the next
     * setter.
     */
    private final SharedPreferences.Editor mEdit;
    private final SharedPreferences mPrefs;
    private final AppConfigUpdate mAppConfigUpdate = AppConfigUpdate.INSTANCE;
    /**
     * Listeners are held weakly, so one stays registered only while something else references it;
     * cleared entries are pruned in onAppConfigUpdated.
     */
    private final List<WeakReference<AppConfigListener>> mAppConfigListeners = new ArrayList<>();

    /**
     * Static, so a config parsed through one instance is returned by all of them; null until a
     * non-empty stored JSON parses to a non-null result.
     */
    @Nullable
    private static AppConfig mAppConfig;

    @NonNull
    public final PublisherDataStore publisherDataStore;
    @NonNull
    public final IssuesJsonAlertConfigurationStore issuesJsonAlertConfigurationStore;
    @NonNull
    public final IssuesEtagStore issuesEtagStore;
    @NonNull
    public final IssuesHashStore issuesHashStore;

    @SuppressLint("CommitPrefEdits")
    private UserProfile(@NonNull final SharedPreferences prefs, @NonNull final Context context)
    {
        mPrefs = prefs;

        mEdit = mPrefs.edit();
        mContext = context;

        publisherDataStore = new PublisherDataStore(prefs);
        issuesJsonAlertConfigurationStore = new IssuesJsonAlertConfigurationStore(prefs);
        issuesEtagStore = new IssuesEtagStore(prefs);
        issuesHashStore = new IssuesHashStore(prefs);

        // Registers with the shared AppConfigUpdate so that a config change calls
        // onAppConfigUpdated on this instance.
        mAppConfigUpdate.addUpdateListener(this);
    }

    public void addAppConfigListener(@NonNull final AppConfigListener listener)
    {
        mAppConfigListeners.add(new WeakReference<>(listener));
    }

    public boolean appContainsNews()
    {
        TabConfiguration[] tabConfigurations = getTabConfigurations();

        // getTabConfigurations returns null both for a missing config and for an empty tab list,
        // so this one check covers both cases.
        if (tabConfigurations == null) {
            return false;
        }

        for (TabConfiguration tabConfiguration : tabConfigurations) {
            if (tabConfiguration.newsFeedConfig != null) {
                return true;
            }
        }

        return false;
    }

    public boolean areUserVisiblePushNotificationsEnabled()
    {
        // Defaults to enabled until a false value is stored.
        return mPrefs.getBoolean(KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED, true);
    }

    public void clearAuthorization()
    {
        mEdit.remove(KEY_USERNAME)
            .remove(KEY_AUTH_TOKEN)
            .remove(KEY_AUTHORIZATION)
            .remove(KEY_EXTERNAL_USER_ID)
            .apply();

        // Also clears the issues ETag held by issuesEtagStore in the same preferences.
        issuesEtagStore.setEtag(null);
    }

    public void clearETags()
    {
        // commit() removes the eTag synchronously.
        mEdit.remove(KEY_APP_CONFIG_ETAG).commit();

        issuesEtagStore.setEtag(null);
    }

    @Nullable
    public AppConfig getAppConfig()
    {
        // Read and parse the stored config if we haven't yet.
        if (mAppConfig == null) {
            // While no config is parsed, each call reads the preferences again, since missing or
            // unparsable JSON leaves mAppConfig null.
            updateAppConfig();
        }

        return mAppConfig;
    }

    @Nullable
    public String getAppConfigETag()
    {
        return mPrefs.getString(KEY_APP_CONFIG_ETAG, null);
    }

    /**
     * Returns the token authorization if one is stored, otherwise the basic authorization.
     *
     * @return the stored authorization or null if not authenticated
     */
    @Nullable
    public String getAuthorization()
    {
        // Presence of the token key decides the branch, so a stored token wins even when basic
        // authorization is also stored; for example, after setTokenAuthorization("abc") this
        // returns "MaggioBearer abc".
        if (mPrefs.contains(KEY_AUTH_TOKEN)) {
            return mPrefs.getString(KEY_AUTH_TOKEN, null);
        }

        return mPrefs.getString(KEY_AUTHORIZATION, null);
    }

    @Nullable
    public String getExternalUserId()
    {
        return mPrefs.getString(KEY_EXTERNAL_USER_ID, null);
    }

    @Nullable
    public HttpAnalyticsConfiguration getHttpAnalyticsConfiguration()
    {
        AppConfig config = getAppConfig();

        if (config == null) {
            return null;
        }

        return config.httpAnalyticsConfiguration;
    }

    @Nullable
    public InAppPurchaseDescriptions getInAppPurchaseDescriptions()
    {
        String jsonDescriptions = mPrefs.getString(KEY_IN_APP_PURCHASE_INFO, null);

        if (jsonDescriptions != null) {
            // Parses the JSON that setInAppPurchaseDescriptions stored through jsonRepresentation.
            return InAppPurchaseDescriptions.Companion.fromJson(jsonDescriptions);
        }

        return null;
    }

    @Nullable
    public String getLastAlertIdentifier()
    {
        return mPrefs.getString(KEY_LAST_ALERT_IDENTIFIER, null);
    }

    @Nullable
    public String getLastIssuesJsonAlertIdentifier()
    {
        return mPrefs.getString(KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER, null);
    }

    @NonNull
    public LoginViewConfiguration getLoginViewConfiguration(@NonNull LocaleContext localeContext)
    {
        AppConfig appConfig = getAppConfig();

        // A config without a login view falls back to the basic login screen.
        boolean configMissing = appConfig == null || appConfig.loginViewConfiguration == null;

        if (configMissing) {
            return LoginViewConfiguration.createBasicLoginConfiguration(localeContext);
        } else {
            return appConfig.loginViewConfiguration;
        }
    }

    public String getMaggioToken()
    {
        // Reads the literal key "maggio-token", which none of the class constants name; setString
        // can write it.
        return mPrefs.getString("maggio-token", null);
    }

    public boolean getPageViewIncludesDuration()
    {
        AppConfig config = getAppConfig();
        if (config == null) {
            return false;
        }

        return config.analyticsPageViewIncludesDuration;
    }

    @Nullable
    public String[] getProductSortOrder()
    {
        AppConfig appConfig = getAppConfig();

        if (appConfig != null && appConfig.libraryHeroConfiguration != null) {
            return appConfig.libraryHeroConfiguration.productTags;
        }

        return null;
    }

    public int getProductsType()
    {
        AppConfig appConfig = getAppConfig();

        // Falls back to 0 when no config is parsed.
        return appConfig != null ? appConfig.productsType : 0;
    }

    @Nullable
    public PushNotificationsConfiguration getPushNotificationsConfiguration()
    {
        AppConfig appConfig = getAppConfig();

        if (appConfig == null) {
            return null;
        }

        return appConfig.pushNotificationsConfiguration;
    }

    @Nullable
    public SettingsViewConfiguration getSettingsViewConfiguration()
    {
        AppConfig appConfig = getAppConfig();

        if (appConfig == null) {
            return null;
        }

        return appConfig.settingsViewConfiguration;
    }

    public String getString(String key)
    {
        return mPrefs.getString(key, null);
    }

    @Nullable
    public TabConfiguration[] getTabConfigurations()
    {
        AppConfig appConfig = getAppConfig();

        if (appConfig == null) {
            return null;
        }

        TabConfiguration[] tabs = appConfig.tabConfigurations;
        // An empty array is normalized to null so that callers test a single case.
        if (tabs == null || tabs.length == 0) {
            return null;
        }
        return tabs;
    }

    /**
     * Returns the tabs listed in the tab groups, skipping identifiers that start with "_".
     * @return filtered tab configurations
     */
    @Nullable
    public TabConfiguration[] getTabConfigurationsFilteredWithTabGroups()
    {
        AppConfig appConfig = getAppConfig();

        if (appConfig == null) {
            return null;
        }

        TabConfiguration[] tabs = appConfig.tabConfigurations;
        if (tabs == null || tabs.length == 0) {
            return null;
        }

        Map<String, TabConfiguration> tabConfigurationMap = new HashMap<>();
        for(TabConfiguration tabConfiguration: tabs) {
            // If two tabs share an identifier, the later one in the array replaces the earlier one
            // in the map.
            tabConfigurationMap.put(tabConfiguration.getIdentifier(), tabConfiguration);
        }

        TabGroupConfig[] tabGroups = appConfig.tabGroups;
        if (tabGroups == null || tabGroups.length == 0) {
            // Without tab groups nothing is filtered: the config's array is returned as is,
            // including tabs whose identifiers begin with "_".
            return appConfig.tabConfigurations;
        }

        // Identifiers are collected in group order, then in tab order within each group; an
        // identifier listed in two groups is collected twice and yields its tab twice.
        List<String> tabGroupIdentifierList = new ArrayList<>();
        for(TabGroupConfig tabGroupConfig: appConfig.tabGroups) {
            if (tabGroupConfig.getTabs() != null) {
                tabGroupIdentifierList.addAll(tabGroupConfig.getTabs());
            }
        }

        List<TabConfiguration> filteredTabs = new ArrayList<>();
        for(String tabIdentifier: tabGroupIdentifierList) {
            // Example: tabs a, b, c with groups [b, _x] and [a, z] give [b, a]; _x is skipped for
            // its prefix and z has no matching tab.
            if (!tabIdentifier.startsWith("_") && tabConfigurationMap.get(tabIdentifier) != null) {
                filteredTabs.add(tabConfigurationMap.get(tabIdentifier));
            }
        }

        return filteredTabs.toArray(new TabConfiguration[0]);
    }

    /**
     * Returns UI configuration.
     *
     * @return UI configuration or base configuration if app config is not available
     */
    @NonNull
    public UiConfiguration getUIConfiguration()
    {
        // Without a config, an AppConfig filled by AppConfigParser from an empty JSON object
        // supplies the color and UI sections.
        if (getAppConfig() == null) {
            AppConfig appConfig = new AppConfig();
            new AppConfigParser(mContext).parse("{}", appConfig);
            ColorConfiguration colorConfiguration = new ColorConfiguration(mContext.getResources(), appConfig.colorsConfiguration);

            return new UiConfiguration(mContext, colorConfiguration, appConfig.appUiConfiguration);
        } else {
            // With a config, the private getters throw IllegalStateException if its colors or UI
            // section is missing, so this path needs both.
            return new UiConfiguration(mContext, getColorsConfiguration(), getAppUIConfiguration());
        }
    }

    @Nullable
    public String getUserName()
    {
        // A stored username is hidden once neither authorization key is present.
        return isAuthenticated() ? mPrefs.getString(KEY_USERNAME, null) : null;
    }

    public float getZoomFactor()
    {
        return mPrefs.getFloat(KEY_ZOOM_FACTOR, 1.0f);
    }

    public boolean hasAppConfig()
    {
        // True for any stored value, including an empty string that updateAppConfig ignores, so
        // true does not guarantee that getAppConfig is non-null.
        return mPrefs.contains(KEY_APP_CONFIG);
    }

    public boolean hasLoginViewConfiguration()
    {
        AppConfig appConfig = getAppConfig();
        if (appConfig == null) {
            return false;
        }
        return appConfig.loginViewConfiguration != null;
    }

    /**
     * Returns whether the user is logged in.
     * Note that this does not require that $mAppConfig has been set.
     */
    public boolean isAuthenticated()
    {
        return mPrefs.contains(KEY_AUTH_TOKEN)
                 || mPrefs.contains(KEY_AUTHORIZATION);
    }

    /**
     * @return true if iap following config field is enabled.
     */
    public boolean isIapEnabled()
    {
        AppConfig config = getAppConfig();

        return config != null ? config.isIapEnabled : false;
    }

    public boolean isUserLoginEnabled()
    {
        AppConfig config = getAppConfig();

        if (config == null) {
            return false;
        }

        return config.isUserLoginEnabled;
    }

    public NewsOfflineDownloadMode newsOfflineDownloadMode()
    {
        // Fallback order is the user's stored choice, then the config's default mode, then WIFI.
        int defaultDownloadMode = NewsOfflineDownloadMode.WIFI.getValue();

        AppConfig config = getAppConfig();

        if (config != null && config.newsConfig != null) {
            defaultDownloadMode = config.newsConfig.getDefaultOfflineDownloadMode().getValue();
        }

        int downloadMode = mPrefs.getInt(KEY_NEWS_OFFLINE_DOWNLOAD_MODE, defaultDownloadMode);

        // The stored int, written from getValue by setNewsOfflineDownloadMode, is used directly as
        // an index into values(), so this works only while getValue equals each constant's
        // ordinal.
        return NewsOfflineDownloadMode.values()[downloadMode];
    }

    @Nullable
    public static UserProfile newInstance(@Nullable Context context)
    {
        if (context == null) {
            return null;
        }

        // Each call builds a new instance over the default preferences; the preferences and the
        // static config are shared between such instances.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        return new UserProfile(prefs, context);
    }

    @Override
    public void onAppConfigUpdated()
    {
        // Listeners are called synchronously from here, so they also run on the main thread.
        Assertions.assertMainThread();

        // Re-parses the stored JSON before any listener runs, so listeners see the new config
        // through getAppConfig.
        updateAppConfig();

        // Collect list of items to remove
        List<WeakReference<AppConfigListener>> delete = new ArrayList<>();

        // Cleared references are gathered here and removed after the loop, because removing from
        // mAppConfigListeners while iterating it would throw ConcurrentModificationException.
        for (final WeakReference<AppConfigListener> listener : mAppConfigListeners) {
            final AppConfigListener observer = listener.get();
            if (observer != null) {
                observer.onAppConfigUpdated();
            } else {
                delete.add(listener);
            }
        }

        // Remove stale references
        if (!delete.isEmpty()) {
            Log.debug("Removing " + delete.size() + "weak references");
            mAppConfigListeners.removeAll(delete);
        }
    }

    @Nullable
    public Map<String, Boolean> pushTopicEnableOverrides()
    {
        Map<String, Boolean> result;

        String value = mPrefs.getString(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES, null);
        if (value != null) {
            // The anonymous TypeToken subclass keeps the generic type Map<String, Boolean> that
            // Gson needs, which a plain class literal would lose to erasure.
            Type type = new TypeToken<Map<String, Boolean>>() {}.getType();

            result = new Gson().fromJson(value, type);
        } else {
            result = null;
        }

        return result;
    }

    public void removeLastAlertIdentifier()
    {
        mEdit.remove(KEY_LAST_ALERT_IDENTIFIER).apply();
    }

    public void removeLastIssuesJsonAlertIdentifier()
    {
        mEdit.remove(KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER).apply();
    }

    public void setAreUserVisiblePushNotificationsEnabled(boolean arePushNotificationsEnabled)
    {
        mEdit.putBoolean(KEY_USER_VISIBLE_PUSH_NOTIFICATIONS_ENABLED, arePushNotificationsEnabled).apply();
    }

    public void setBasicAuthorization(String token)
    {
        mEdit.putString(KEY_AUTHORIZATION, token).apply();
    }

    public void setExternalUserId(@Nullable String id)
    {
        if (id != null) {
            // A null id removes the key rather than storing null, so getExternalUserId then
            // returns null.
            mEdit.putString(KEY_EXTERNAL_USER_ID, id);
        } else {
            mEdit.remove(KEY_EXTERNAL_USER_ID);
        }
        mEdit.apply();
    }

    public void setInAppPurchaseDescriptions(@Nullable InAppPurchaseDescriptions descriptions)
    {
        if (descriptions != null) {
            mEdit.putString(KEY_IN_APP_PURCHASE_INFO, descriptions.jsonRepresentation());
        } else {
            mEdit.remove(KEY_IN_APP_PURCHASE_INFO);
        }
        mEdit.apply();
    }

    public void setLastAlertIdentifier(@NonNull String identifier)
    {
        mEdit.putString(KEY_LAST_ALERT_IDENTIFIER, identifier).apply();
    }

    public void setLastIssuesJsonAlertIdentifier(@NonNull String identifier)
    {
        mEdit.putString(KEY_LAST_ISSUES_JSON_ALERT_IDENTIFIER, identifier).apply();
    }

    public void setNewsOfflineDownloadMode(NewsOfflineDownloadMode newMode)
    {
        mEdit.putInt(KEY_NEWS_OFFLINE_DOWNLOAD_MODE, newMode.getValue()).apply();
    }

    public void setPushTopicEnableOverrides(Map<String, Boolean> overrides)
    {
        // An empty map deletes the key, so pushTopicEnableOverrides then returns null rather than
        // an empty map.
        if (overrides.isEmpty()) {
            mEdit.remove(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES).apply();
        } else {
            String value = new Gson().toJson(overrides);
            mEdit.putString(KEY_PUSH_NOTIFICATION_TOPIC_OVERRIDES, value).apply();
        }
    }

    public void setStorageLocation(final StorageOption location)
    {
        // commit writes synchronously, so the new location is persisted before this method
        // returns.
        mEdit.putInt(KEY_STORAGE_LOCATION, location.integerValue()).commit();
    }

    public void setString(String key, String value)
    {
        mEdit.putString(key, value).apply();
    }

    public void setTokenAuthorization(String tokenAuthroization)
    {
        if (tokenAuthroization != null) {
            // Stores the token with the bearer prefix, so "abc" becomes "MaggioBearer abc"; null
            // removes the token so that getAuthorization falls back to basic authorization.
            mEdit.putString(KEY_AUTH_TOKEN, MAGGIO_BEARER_KEY + " " + tokenAuthroization);
        } else {
            mEdit.remove(KEY_AUTH_TOKEN);
        }

        mEdit.apply();
    }

    public void setUserName(String username)
    {
        mEdit.putString(KEY_USERNAME, username).apply();
    }

    public void setZoomFactor(float zoomFactor)
    {
        mEdit.putFloat(KEY_ZOOM_FACTOR, zoomFactor).apply();
    }

    public StorageOption storageLocation()
    {
        // Defaults to internal storage when nothing is stored.
        return StorageOption.enumValue(mPrefs.getInt(KEY_STORAGE_LOCATION, StorageOption.INTERNAL.integerValue()));
    }

    private AppUiConfiguration getAppUIConfiguration()
    {
        AppConfig appConfig = getAppConfig();
        if (appConfig != null && appConfig.appUiConfiguration != null) {
            return appConfig.appUiConfiguration;
        } else {
            throw new IllegalStateException("UI configuration unavailable");
        }
    }

    private ColorConfiguration getColorsConfiguration()
    {
        AppConfig appConfig = getAppConfig();
        if (appConfig != null && appConfig.colorsConfiguration != null) {
            // Builds a new ColorConfiguration on each call from the config's colors section and
            // the app resources.
            return new ColorConfiguration(mContext.getResources(), appConfig.colorsConfiguration);
        } else {
            throw new IllegalStateException("Colors configuration unavailable");
        }
    }

    private void updateAppConfig()
    {
        String json = mPrefs.getString(KEY_APP_CONFIG, null);
        // A missing or empty string returns early and leaves mAppConfig unchanged, so a config
        // parsed earlier stays in place.
        boolean ok = json != null && json.length() > 0;

        if (!ok) {
            return;
        }

        // A null parse result is stored in the static field, so the next getAppConfig call reads
        // the preferences again.
        mAppConfig = ParseUtils.parseFromJSON(json, AppConfig.class);
        if (mAppConfig == null) {
            return;
        }

        AppConfigParser appConfigParser = new AppConfigParser(mContext);
        // After the generic parse, AppConfigParser processes the same JSON into that instance,
        // with the app Context available to it.
        appConfigParser.parse(json, mAppConfig);
    }

    /**
     * Notified after the shared config has been re-parsed; register through addAppConfigListener
     * and keep a strong reference elsewhere, or the listener is dropped.
     */
    public interface AppConfigListener
    {

        void onAppConfigUpdated();

    }

}
