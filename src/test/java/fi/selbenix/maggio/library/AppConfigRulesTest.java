/*
 * Checks how UserProfile reads an app config JSON stored in the default preferences. Colours are
 * given as RRGGBBAA hex strings. Special tabs are split off from the news tabs, and each news tab
 * reads its own feed settings with their defaults. The bottom bar keeps its defaults for absent
 * keys. Token authorization takes precedence over basic authorization, and both can be cleared.
 * Each config test stores its JSON, makes a new profile and tells it the config changed before
 * reading getAppConfig.
 */
package fi.selbenix.maggio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.preference.PreferenceManager;

import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stored app config as UserProfile reads it (Gson, then AppConfigParser), and the stored
 * sign-in settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigRulesTest {

    /**
     * The JSON is committed synchronously under UserProfile.KEY_APP_CONFIG before a new profile is
     * made. onAppConfigUpdated is then called so that getAppConfig reflects the stored value.
     */
    private static UserProfile profileWithConfig(String json) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(UserProfile.KEY_APP_CONFIG, json).commit();
        UserProfile profile = UserProfile.newInstance(RuntimeEnvironment.getApplication());
        profile.onAppConfigUpdated();
        return profile;
    }

    /**
     * There are four tab entries, two of them special (_bookmarks_ and _settings_). The settings
     * pinning is written as Left with a capital, downloads is not given at all, and
     * news_background_color is absent. Only active_icon_color is set for the bottom bar.
     */
    private static final String CONFIG = "{"
            + "\"library_tint_color\":\"1b4f8aff\","
            + "\"news_title_color\":\"ff000080\","
            + "\"tabs_configuration\":["
            + " {\"identifier\":\"news\",\"name\":\"News\",\"news_feed_config\":{\"url\":\"http://127.0.0.1:18765/news/feed.json\"}},"
            + " {\"name\":\"_bookmarks_\",\"pinning\":\"left\"},"
            + " {\"identifier\":\"sport\",\"name\":\"Sport\",\"news_feed_config\":{\"url\":\"http://127.0.0.1:18765/news/feed.json\","
            + "   \"merge\":{\"function_asset\":\"merge.js\",\"urls\":[]},"
            + "   \"article_display\":{\"show_article_counter\":true}}},"
            + " {\"name\":\"_settings_\",\"pinning\":\"Left\"}],"
            + "\"bottom_tab_bar_configuration\":{\"active_icon_color\":\"00ff00ff\"}"
            + "}";

    @Test
    public void colorsAreReadAsRgbaAndFallBackToResources() {
        AppConfig config = profileWithConfig(CONFIG).getAppConfig();
        // RGBA becomes ARGB: in 1b4f8aff the trailing alpha ff moves to the front, giving
        // #ff1b4f8a, and ff000080 gives #80ff0000.
        assertEquals(Color.parseColor("#ff1b4f8a"), config.colorsConfiguration.getLibraryTintColor());
        assertEquals(Color.parseColor("#80ff0000"), config.colorsConfiguration.getNewsTitleColor());
        // The absent news background colour comes out as 0.
        assertEquals(0, config.colorsConfiguration.getNewsBackgroundColor());
    }

    @Test
    public void specialTabsAreSplitOffAndNewsTabsReadTheirOwnJson() {
        AppConfig config = profileWithConfig(CONFIG).getAppConfig();
        TabConfiguration[] tabs = config.tabConfigurations;
        // The two special entries are taken out of the four, leaving news and sport in their
        // original order.
        assertEquals(2, tabs.length);
        assertEquals("news", tabs[0].getIdentifier());
        assertEquals("sport", tabs[1].getIdentifier());
        // The sport tab comes after a special tab in tabs_configuration and must read its own entry.
        assertFalse(tabs[0].newsFeedConfig.getArticlesDisplayConfiguration().getShowArticleCounter());
        assertTrue(tabs[1].newsFeedConfig.getArticlesDisplayConfiguration().getShowArticleCounter());
        // A merge without a timeout keeps the 10 seconds.
        assertEquals(10, tabs[1].newsFeedConfig.getMergeConfiguration().getTimeout());
        assertEquals(TabConfiguration.PINNING_LEFT, config.specialTabsConfiguration.getBookmarksPinning());
        // Absent keeps the right pinning; matching is case-sensitive.
        assertEquals(TabConfiguration.PINNING_RIGHT, config.specialTabsConfiguration.getDownloadsPinning());
        // Because Left does not match, settings ends with no pinning rather than left. An
        // unrecognised value therefore gives PINNING_NONE, while an absent one keeps
        // PINNING_RIGHT.
        assertEquals(TabConfiguration.PINNING_NONE, config.specialTabsConfiguration.getSettingsPinning());
    }

    @Test
    public void bottomBarKeepsDefaultsForAbsentKeys() {
        BottomTabBarConfiguration bar = profileWithConfig(CONFIG).getAppConfig().bottomTabBarConfiguration;
        BottomTabBarConfiguration defaults = BottomTabBarConfiguration.Companion.defaultConfig();
        // 00ff00ff read as RGBA gives opaque green, #ff00ff00. The inactive and separator colours
        // equal those of defaultConfig because the JSON does not name them.
        assertEquals(Color.parseColor("#ff00ff00"), bar.getActiveColor());
        assertEquals(defaults.getInactiveColor(), bar.getInactiveColor());
        assertEquals(defaults.getSeparatorBarColor(), bar.getSeparatorBarColor());
    }

    @Test
    public void tokenAuthorizationWinsOverBasicAndCanBeCleared() {
        UserProfile profile = UserProfile.newInstance(RuntimeEnvironment.getApplication());
        // A profile in a new test Application starts signed out.
        assertFalse(profile.isAuthenticated());
        profile.setBasicAuthorization("Basic dXNlcjpwdw==");
        profile.setTokenAuthorization("t1");
        // With both set, the token wins and is returned with the MaggioBearer prefix. Clearing the
        // token alone brings the basic value back, so the two are stored separately.
        assertEquals("MaggioBearer t1", profile.getAuthorization());
        profile.setTokenAuthorization(null);
        assertEquals("Basic dXNlcjpwdw==", profile.getAuthorization());
        // clearAuthorization removes both values, leaving no authorization and isAuthenticated
        // false.
        profile.clearAuthorization();
        assertNull(profile.getAuthorization());
        assertFalse(profile.isAuthenticated());
    }
}
