/*
 * Holds the string names used for analytics data. ATTRIBUTE_ constants name attribute keys, EVENT_
 * constants name events, and KEY_DURATION is one more key. All are public static final String
 * literals, so code compiled against them inlines the values and must be recompiled if one
 * changes. The text, not the constant's name, is what ends up in the data. Event values are
 * readable phrases with spaces, while most attribute values are single CamelCase words.
 */
package fi.selbenix.common.analytics;

public final class LibraryEventKeys {
    /**
     * The private constructor still allows this one instance, created inside the class. It holds
     * no state, since every member is static, so the constants can be read through the class name
     * alike.
     */
    public static final LibraryEventKeys INSTANCE = new LibraryEventKeys();

    private LibraryEventKeys() {
        // Disallow creation of instances.
    }

    /**
     * Each attribute value here is distinct, so two attributes never collide under one key. Keep
     * it that way when adding entries.
     */
    public static final String ATTRIBUTE_FIREBASE_INSTANCE_ID = "FirebaseInstanceId";
    public static final String ATTRIBUTE_DEVICE_IDENTIFIER = "RichieDeviceIdentifier";
    public static final String ATTRIBUTE_ADVERTISING_IDENTIFIER = "AdvertisingIdentifier";
    public static final String ATTRIBUTE_ADVERTISING_TRACKING_ENABLED = "AdvertisingTrackingEnabled";
    public static final String ATTRIBUTE_DEVICE = "Device";
    public static final String ATTRIBUTE_USER_AGENT = "UserAgent";
    public static final String ATTRIBUTE_RECEIPT = "Receipt";
    public static final String ATTRIBUTE_PRICE_GROSS = "PriceGross";
    public static final String ATTRIBUTE_CURRENCY = "Currency";
    public static final String ATTRIBUTE_ORDER_IDENTIFIER = "OrderIdentifier";
    public static final String ATTRIBUTE_PRODUCT_CATEGORY = "ProductCategory";
    public static final String ATTRIBUTE_PRODUCT_TAG = "ProductTag";
    public static final String ATTRIBUTE_DEVICE_MODEL = "DeviceModel";
    public static final String ATTRIBUTE_OS_VERSION = "OSVersion";
    public static final String ATTRIBUTE_LOCALE = "Locale";
    public static final String ATTRIBUTE_BUNDLE_ID = "BundleID";
    public static final String ATTRIBUTE_IS_ANDROID = "IsAndroid";
    public static final String ATTRIBUTE_PLATFORM = "Platform";
    /**
     * The value is "Version", not "AppVersion", so match on the string rather than the constant's
     * name.
     */
    public static final String ATTRIBUTE_APP_VERSION = "Version";
    public static final String ATTRIBUTE_APP_NAME = "AppName";
    public static final String ATTRIBUTE_TIMESTAMP = "Timestamp";
    /**
     * There are three separate timestamp keys: plain, local time zone and UTC. Only the names are
     * defined here, not the formats of the values.
     */
    public static final String ATTRIBUTE_TIMESTAMP_WITH_TZ = "TimestampLocalTZ";
    public static final String ATTRIBUTE_TIMESTAMP_UTC = "TimestampUTC";
    public static final String ATTRIBUTE_REACHABILITY_TYPE = "ReachabilityType";
    public static final String ATTRIBUTE_URL = "URL";
    /**
     * The value drops the GLOBAL_ATTRIBUTES part of the name and shares its PublisherExternalUser
     * prefix with keys further down.
     */
    public static final String ATTRIBUTE_GLOBAL_ATTRIBUTES_EXTERNAL_USER_ID = "PublisherExternalUserId";
    public static final String ATTRIBUTE_USER_NAME = "Username";
    public static final String ATTRIBUTE_USER_TOKEN = "UserToken";
    public static final String ATTRIBUTE_USER_IS_SIGNED_IN = "UserIsSignedIn";
    public static final String ATTRIBUTE_PAGE_VIEW_DURATION = "PageViewDuration";
    public static final String ATTRIBUTE_ARTICLE_URL = "ArticleURL";
    public static final String ATTRIBUTE_ARTICLE_PATH = "ArticlePath";
    public static final String ATTRIBUTE_ARTICLE_CATEGORY = "ArticleCategory";
    public static final String ATTRIBUTE_ARTICLE_TITLE = "ArticleTitle";
    public static final String ATTRIBUTE_ARTICLE_ID = "ArticleID";
    public static final String ATTRIBUTE_ACCESS_LEVEL = "AccessLevel";
    /**
     * This is the only snake_case value in the list, so it does not follow the CamelCase pattern
     * of its neighbours.
     */
    public static final String ATTRIBUTE_PREVIOUS_ANALYTICS_DATA = "previous_analytics_data";
    public static final String ATTRIBUTE_ISSUES_JSON_ETAG = "IssuesJsonEtag";
    public static final String ATTRIBUTE_ISSUES_JSON_BYTE_SIZE = "IssuesJsonByteSize";
    public static final String ATTRIBUTE_ANALYTICS_SESSION_ID = "SessionId";
    public static final String ATTRIBUTE_ANALYTICS_SCREEN_ID = "ScreenId";
    public static final String ATTRIBUTE_ANALYTICS_EVENT_ID = "EventId";
    public static final String ATTRIBUTE_PURCHASE_TYPE = "PurchaseType";
    public static final String ATTRIBUTE_ISSUE_GUID = "IssueGuid";
    /**
     * This uses a KEY_ prefix instead of ATTRIBUTE_ but is the same kind of string key. Its value
     * "Duration" is separate from "PageViewDuration".
     */
    public static final String KEY_DURATION = "Duration";
    public static final String ATTRIBUTE_ORIENTATION = "Orientation";
    /**
     * These paired keys have values that differ only by a trailing "String", so a prefix match on
     * the first would also catch the second.
     */
    public static final String ATTRIBUTE_PUBLISHER_EXTERNAL_USER_PRODUCT_IDENTIFIERS = "PublisherExternalUserProductIdentifiers";
    public static final String ATTRIBUTE_PUBLISHER_EXTERNAL_USER_PRODUCT_IDENTIFIERS_STRING = "PublisherExternalUserProductIdentifiersString";
    public static final String ATTRIBUTE_PUBLISHER_EXTERNAL_USER_ADDRESS_CITY = "PublisherExternalUserAddressCity";
    public static final String ATTRIBUTE_ALL_ACCESS_SOURCE = "AllAccessEntitlementSource";
    public static final String ATTRIBUTE_CCPA_OPT_OUT = "CCPAOptOut";

    public static final String ATTRIBUTE_PRIVACY_POLICY_CONSENT = "PrivacyPolicyConsentString";

    public static final String ATTRIBUTE_IAB_TC_STRING = "IABTCString";

    public static final String ATTRIBUTE_US_TC_STRING = "USTCString";

    public static final String ATTRIBUTE_PURCHASE_TOKEN = "PurchaseToken";

    public static final String ATTRIBUTE_ORIGINAL_PURCHASE_DATE = "OriginalPurchaseDate";

    /**
     * Events use two casing styles: the session and download events are in sentence case, while
     * the purchase, restore and foreground events are in Title Case. Keep each value exact,
     * including the "Settings: " prefix with its colon and space.
     */
    public static final String EVENT_FIRST_LAUNCH = "First launch";
    public static final String EVENT_SIGN_IN_SUCCESSFUL = "Sign in successful";
    public static final String EVENT_FORGOT_PASSWORD = "Forgot password request started";
    public static final String EVENT_REGISTRATION = "Registration request started";
    public static final String EVENT_SETTINGS_OPEN = "Settings: open";
    public static final String EVENT_SETTINGS_LOGIN = "Settings: login";
    public static final String EVENT_SETTINGS_LOGOUT = "Settings: logout";
    public static final String EVENT_SETTINGS_PRIVACY_POLICY_CONSENT_BUTTON_TAPPED = "Settings: privacy policy consent button tapped";
    public static final String EVENT_DID_DISMISS_PRIVACY_POLICY_CONSENT_WITH_ALLOW = "Did dismiss privacy policy consent dialog with consent";
    public static final String EVENT_DID_DISMISS_PRIVACY_POLICY_CONSENT_WITH_DISALLOW = "Did dismiss privacy policy consent dialog without consent";
    public static final String EVENT_ARTICLE_SWIPER_DID_NAVIGATE_TO_PAGE = "Articles swiper did navigate to page";
    public static final String EVENT_TAPPED_ISSUE_IN_GRID = "Tapped Issue in grid";
    public static final String EVENT_DOWNLOAD_BUTTON_TOUCHED = "Download button touched";
    public static final String EVENT_DOWNLOAD_CANCELLED = "Download cancelled";
    public static final String EVENT_DOWNLOAD_BEGAN = "Download began";
    public static final String EVENT_DOWNLOAD_FAILED = "Download failed";
    public static final String EVENT_DOWNLOAD_PROCESSING_STOPPED = "Download/processing stopped";
    public static final String EVENT_DOWNLOAD_RESUMED = "Download resumed";
    public static final String EVENT_STOPPED_DOWNLOAD = "Stopped download";
    public static final String EVENT_PROCESSING_RESUMED = "Processing resumed";
    public static final String EVENT_DOWNLOADED_ISSUE_READY_TO_READ = "Downloaded issue ready to read";
    public static final String EVENT_OPENED_ISSUE = "Opened issue";
    public static final String EVENT_DID_START_SESSION = "Did start session";
    public static final String EVENT_DID_RESUME_SESSION = "Did resume session";
    public static final String EVENT_DID_END_SESSION = "Did end session";
    /**
     * Written as final static instead of static final; the modifier order has no effect.
     */
    public final static String EVENT_DID_DELETE_ISSUE_DIR = "Did delete issue dir";
    public final static String EVENT_DID_UPDATE_LATEST_AVAILABLE_ISSUE = "Did update latest available issue";
    public final static String EVENT_DID_OPEN_PAGE_THROUGH_PUSH = "Did open page through push";
    public static final String EVENT_PURCHASE_OPTIONS_VIEW_DISPLAYED = "Purchase Options View Displayed";
    public static final String EVENT_PURCHASE_OPTIONS_VIEW_DISMISSED = "Purchase Options View Dismissed";
    public static final String EVENT_DID_LAUNCH_TO_FOREGROUND = "Did Launch To Foreground";
    public static final String EVENT_DID_MOVE_TO_FOREGROUND = "Did Move To Foreground";
    public static final String EVENT_DID_MOVE_TO_BACKGROUND = "Did Move To Background";
    public static final String EVENT_PURCHASE_CANCELLED = "Purchase Cancelled";
    public static final String EVENT_PURCHASE_FAILED = "Purchase Failed";
    /**
     * The value starts with "IAP " while the other purchase event values start with "Purchase", so
     * matching on a shared prefix would miss this one.
     */
    public static final String EVENT_PURCHASE_BEGAN = "IAP Purchase Began";
    public static final String EVENT_PURCHASE_SUCCESSFUL = "Purchase Successful";
    public static final String EVENT_RESTORE_BEGAN = "Restore Began";
    public static final String EVENT_RESTORE_COMPLETED = "Restore Completed";
    public static final String EVENT_RESTORE_FAILED = "Restore Failed";

    /**
     * These completion events sit apart from the other download events but follow the same
     * sentence-case phrasing.
     */
    public static final String EVENT_DOWNLOAD_COMPLETED = "Download completed";
    public static final String EVENT_PROCESSING_COMPLETED = "Processing completed";
}
