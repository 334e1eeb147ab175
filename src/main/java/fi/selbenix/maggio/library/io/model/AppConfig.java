/*
 * Holds the app's remote configuration as Gson-bound fields, each public field filled from the
 * JSON key in its @SerializedName annotation. Fields without that annotation (UI, tab bar, special
 * tabs, news, CMP object, colours, news download flag) have no explicit JSON key. Raw string
 * settings are turned into typed values only on demand by the accessors: the URL, app logo
 * position, navigation mode and e-paper ad placement mode. On a missing or unparseable value these
 * accessors return null or a default enum rather than throwing. The tab configurations and tab
 * groups are searched by linear scans to answer feature queries and group lookups.
 */
package fi.selbenix.maggio.library.io.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode;
import fi.selbenix.editions.internal.ads.EpaperAdPlacementModeKt;
import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.maggio.library.bookmarks.BookmarksConfiguration;
import fi.selbenix.maggio.library.login.model.LoginViewConfiguration;
import fi.selbenix.maggio.library.model.CmpConfig;
import fi.selbenix.maggio.library.model.DebuggingConfiguration;
import fi.selbenix.maggio.library.model.PaywallConfiguration;
import fi.selbenix.maggio.library.model.PrivacyPolicyChangeConsentUIConfig;
import fi.selbenix.maggio.library.model.PrivacyPolicyConfiguration;
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay;
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.model.TabGroupConfigProvider;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.notifications.config.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.reviews.ReviewPromptConfig;
import fi.selbenix.maggio.library.ui.config.AppLogoPosition;
import fi.selbenix.maggio.library.ui.config.AppUiConfiguration;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.NavigationMode;
import fi.selbenix.maggio.library.ui.config.colors.AppColorConfiguration;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class AppConfig implements TabGroupConfigProvider {
    public static final String ASSET_PACK_MANIFEST_URL_KEY = "asset_pack_manifest_url";
    @SerializedName("richie_app_id")
    public String richieAppId;
    @SerializedName("is_iap_enabled")
    public boolean isIapEnabled;
    @SerializedName("iap_verify_url")
    public String iapVerifyUrl;
    @SerializedName("is_user_login_enabled")
    public boolean isUserLoginEnabled;
    @SerializedName("is_user_zoom_adjust_enabled")
    public boolean isUserZoomAdjustEnabled;
    @SerializedName("logout_url")
    public String logoutUrl;
    @SerializedName("entitlements_worker_url")
    public String entitlementsWorkerUrl;
    @SerializedName("editions_issue_list_url")
    public String editionsIssueListUrl;
    @SerializedName("editions_issue_list_url_template")
    public String editionsIssueListUrlTemplate;
    @SerializedName("editions_issue_metadata_url")
    public String editionsIssueMetadataUrl;
    @SerializedName("asset_pack_manifest_url")
    public String assetPackManifestUrl;
    @SerializedName("server_name")
    public String serverName;
    @SerializedName("editions_orgs")
    public String[] editionsOrgs;
    @SerializedName("product_access_group_display")
    public ProductAccessGroupDisplay productAccessGroupDisplay;
    @SerializedName("disable_entitlements_refresh_in_background")
    public boolean disableEntitlementsRefreshInBackground;
    @SerializedName("external_authenticators")
    public ExternalAuthenticatorConfig[] externalAuthenticators;
    @SerializedName("sign_in_title")
    public String signInTitle;
    @SerializedName("sign_in_form_title")
    public String signInFormTitle;
    @SerializedName("user_is_signed_in_no_access_template")
    public String userIsSignedInNoAccessTemplate;
    @SerializedName("purchase_button_has_options_title")
    public String purchaseButtonHasOptionsTitle;
    @SerializedName("paywall")
    public PaywallConfiguration paywallConfiguration;
    @SerializedName("news_layouts")
    public LayoutSpecification news3000Config;
    @SerializedName("news_layouts_asset")
    public String news3000Asset;
    /**
     * Private raw text, read only through getAppLogoPosition, which maps it to an enum with a LEFT
     * fallback.
     */
    @SerializedName("applogo_position")
    private String applogoPosition;

    public AppUiConfiguration appUiConfiguration;
    @SerializedName("settings_view")
    public SettingsViewConfiguration settingsViewConfiguration;
    @SerializedName("loginview_configuration")
    public LoginViewConfiguration loginViewConfiguration;
    @SerializedName("library_hero_configuration")
    public LibraryHeroConfiguration libraryHeroConfiguration;
    public BottomTabBarConfiguration bottomTabBarConfiguration;
    @SerializedName("debugging")
    public DebuggingConfiguration debuggingConfiguration;
    @SerializedName("analytics_configuration")
    public HttpAnalyticsConfiguration httpAnalyticsConfiguration;
    /**
     * If set to true, the page view duration is included in the event.
     */
    @SerializedName("analytics_include_pageview_duration")
    public boolean analyticsPageViewIncludesDuration;
    @SerializedName("hide_header_on_scroll")
    public boolean hideHeaderOnScroll;
    @SerializedName("maggio_bookmarks")
    public BookmarksConfiguration bookmarksConfiguration;
    /**
     * Raw text; callers should use getNavigationMode, which maps it to an enum and defaults to
     * AUTO.
     */
    @SerializedName("navigation_mode")
    public String navigationMode;
    /**
     * List of product tags that qualify an account for downloading Maggio all access issues.
     */
    @SerializedName("all_access_entitlement_product_tags")
    public String[] allAccessEntitlementProductTags;
    /**
     * Primitive int, so an absent key leaves it at Java's default of 0.
     */
    @SerializedName("products_type")
    public int productsType;
    @SerializedName("disable_network_error_reporting")
    public boolean isNetworkErrorReportingDisabled;
    @SerializedName("tabs_configuration")
    public TabConfiguration[] tabConfigurations;
    public SpecialTabsConfiguration specialTabsConfiguration;
    @SerializedName("tab_groups")
    public TabGroupConfig[] tabGroups;
    public NewsConfig newsConfig;
    @SerializedName("privacy_policy")
    public PrivacyPolicyConfiguration privacyPolicyConfiguration;
    @SerializedName("push_notifications_configuration")
    public PushNotificationsConfiguration pushNotificationsConfiguration;
    /**
     * Raw text, converted only when getEpaperAdPlacementMode is called.
     */
    @SerializedName("epaper_ad_placement_mode")
    public String epaperAdPlacementMode;
    /**
     * Kept as the raw JSON of the ad provider configuration.
     */
    @JsonAdapter(RawJsonAdapter.class)
    @SerializedName("ad_provider_config")
    public String adProviderConfig;
    @SerializedName("review_prompt")
    public ReviewPromptConfig reviewPromptConfig;
    /**
     * Boxed Boolean, so null (key absent) stays distinct from an explicit false.
     */
    @SerializedName("editions_enable_crosswords")
    public Boolean enableCrosswords;
    /**
     * Kept as the raw JSON of the CMP configuration.
     */
    @JsonAdapter(RawJsonAdapter.class)
    @SerializedName("cmp_config")
    public String externalCmpConfigJson;

    /**
     * Separate from the raw JSON string above; this object is the one getConsentUIConfig falls
     * back to.
     */
    public CmpConfig externalCmpConfig;
    @SerializedName("alert")
    public AlertConfiguration alertConfiguration;
    public AppColorConfiguration colorsConfiguration;
    public boolean shouldHideNewsDownloadSettings;

    /**
     * A privacy policy prompt takes priority: if both the prompt and externalCmpConfig are set,
     * the prompt's consent UI config is returned. The CMP config's UI config is used only when
     * there is no prompt, and null is returned when neither is present.
     */
    public PrivacyPolicyChangeConsentUIConfig getConsentUIConfig() {
        if (privacyPolicyConfiguration != null && privacyPolicyConfiguration.getPrivacyPolicyPrompt() != null) {
            return privacyPolicyConfiguration.getPrivacyPolicyPrompt().getConsentUIConfig();
        } else if (externalCmpConfig != null) {
            return externalCmpConfig.getUiConfig();
        }
        return null;
    }

    /**
     * Builds a new URL on each call. Both a missing value and a malformed one, for example "not a
     * url", give null; the malformed case is also logged.
     */
    public URL getEditionsIssueMetadataUrl() {
        if (editionsIssueMetadataUrl == null) {
            return null;
        }
        try {
            return new URL(editionsIssueMetadataUrl);
        } catch (MalformedURLException e) {
            Log.error("malformed editionsIssueMetadataUrl : " + editionsIssueMetadataUrl);
            return null;
        }
    }

    /**
     * Matching is case-insensitive because the text is upper-cased with Locale.ROOT, which keeps
     * the mapping stable under locales with special casing rules. For example "left" becomes LEFT.
     * A null value, or text that matches no constant (valueOf throws), falls back to LEFT; the
     * unmatched case is logged as an error.
     */
    public AppLogoPosition getAppLogoPosition() {
        if (applogoPosition != null) {
            try {
                return AppLogoPosition.valueOf(applogoPosition.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.error("Unsuported app logo positioning " + applogoPosition);
            }
        }
        return AppLogoPosition.LEFT;
    }

    /**
     * The lookup, including handling of a null string, is left entirely to the shared Kotlin
     * helper.
     */
    public EpaperAdPlacementMode getEpaperAdPlacementMode() {
        return EpaperAdPlacementModeKt.getEpaperAdPlacementMode(epaperAdPlacementMode);
    }

    @Override
    public TabGroupConfig getGroupConfig(String groupName) {
        if (tabGroups == null) {
            return null;
        }
        for (TabGroupConfig tabGroup : tabGroups) {
            if (tabGroup.getName().equals(groupName)) {
                return tabGroup;
            }
        }
        return null;
    }

    /**
     * Works the same way as getAppLogoPosition, but falls back to AUTO and logs unknown text only
     * at info level.
     */
    public NavigationMode getNavigationMode() {
        if (navigationMode != null) {
            try {
                return NavigationMode.valueOf(navigationMode.toUpperCase(Locale.ROOT));
            } catch (Exception e) {
                Log.info("Unsuported navigation mode " + navigationMode);
            }
        }
        return NavigationMode.AUTO;
    }

    /**
     * True as soon as any tab has a single product tag, a product tag list, main product tags or a
     * springboard config. A null or empty tab array gives false.
     */
    public boolean isMaggioEnabled() {
        if (tabConfigurations == null) {
            return false;
        }
        for (TabConfiguration tabConfig : tabConfigurations) {
            if (tabConfig.productTag != null || tabConfig.getProductTags() != null
                    || tabConfig.mainProductTags != null || tabConfig.getSpringboardConfig() != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if at least one tab reports itself as a news tab; a null or empty tab array gives
     * false.
     */
    public boolean hasDedicatedNewsTabs() {
        if (tabConfigurations == null) {
            return false;
        }
        for (TabConfiguration tabConfig : tabConfigurations) {
            if (tabConfig.isNewsTab()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasRichieAppId() {
        // The literal string "null" is treated the same as an absent id.
        return richieAppId != null && !"null".equals(richieAppId);
    }

    public static class LibraryHeroConfiguration {
        @SerializedName("product_tags")
        public String[] productTags;
    }

    public static class ExternalAuthenticatorConfig {
        /**
         * Compared with Authenticator.getIdentifier() in AuthenticatorCreator.hasConfig to decide
         * which authenticators get registered.
         */
        public String identifier;
    }
}
