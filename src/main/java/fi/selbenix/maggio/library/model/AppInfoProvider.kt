/*
 * Builds a plain-text block of analytics attributes, one "key: value" line per attribute,
 * describing the app, device, user and access state. The constructor reads package info and shared
 * preferences through the context provider. Callers set the mutable fields such as signedIn,
 * userToken and accessLevelAnalytics, and every toString call reads them afresh. toString passes
 * an empty string through the inject functions, each appending its own lines, so the innermost
 * call writes first. The output order is advertising, global attributes, orientation, timestamps,
 * system, signed-in status, external attributes, app info and device info last.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager
import android.view.Display
import android.view.WindowManager
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AnalyticsUtils
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.util.DiskUtils
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AppInfoProvider(
    private val contextProvider: () -> Context,
    private val userAgent: String,
    private val advertisingIdentifier: String?,
    private val isLimitTrackingEnabled: Boolean,
) {
    /**
     * The literal '000' after the milliseconds pads the fraction to six digits, so 12:34:56.789
     * prints as "T12:34:56.789000"; init switches this formatter to UTC.
     */
    private val timestampFormatDefault = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'", Locale.US)
    /**
     * This formatter keeps the device's default time zone and appends its offset, so it describes
     * the same instant as the default stamp but in local time.
     */
    private val timestampFormatRFC3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)

    /**
     * When null, injectExternalAttributes writes no AccessLevel or entitlement-source lines.
     */
    var accessLevelAnalytics: AccessLevelAnalytics? = null
    var signedIn: Boolean = false
    /**
     * These keep "unknown" unless init reads the package info successfully.
     */
    var versionNumber: String = "unknown"
    var appName: String = "unknown"
    var applicationId: String = "unknown"
    /**
     * Written as RichieDeviceIdentifier on every toString call, so an empty line value appears
     * until a caller sets it.
     */
    var userToken: String = ""

    // Parsed once from the JSON stored in shared preferences; null when missing or invalid.
    val globalAttributes: Map<String, Any>? by lazy {
        try {
            // A missing preference gives null, and JSONObject(null) throws; the catch below turns
            // that into a null map.
            val jsonAttributes = PreferenceManager.getDefaultSharedPreferences(contextProvider()).getString("global_attributes", null)
            val attributes = mutableMapOf<String, Any>()
            val jsonObject = JSONObject(jsonAttributes)
            // Values are stored as JSONObject returns them, so nested objects or arrays are later
            // printed through their own toString.
            jsonObject.keys().forEach { attributes[it] = jsonObject.get(it) }
            attributes
        } catch (ex: Exception) {
            null
        }
    }

    /**
     * Read eagerly at construction and reused by injectOrientation on every call.
     */
    val display: Display = with (contextProvider()) {
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
    }
    /**
     * Read once at construction, so later changes to the stored token do not show up in the
     * output.
     */
    val firebaseInstanceId: String = PreferenceManager.getDefaultSharedPreferences(contextProvider()).getString("push_instance_token", "unknown") ?: "unknown"

    init {
        with(contextProvider()) {
            try {
                // If the package lookup throws NameNotFoundException, the applicationId assignment
                // below is skipped too and keeps "unknown".
                packageManager?.run {
                    versionNumber = getPackageInfo(packageName, 0).versionName ?: "unknown"
                    getApplicationInfo(applicationInfo.packageName, 0)?.run {
                        appName = getApplicationLabel(this).toString()
                    }
                }
                applicationId = packageName
            } catch (e: PackageManager.NameNotFoundException) {
                Log.error("unable to get app info for analytics")
            }
        }

        // Only the UTC-style formatter is re-zoned; the RFC3339 formatter stays in the default
        // zone.
        timestampFormatDefault.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * The value goes through a string template, so addAttribute("", "IsAndroid", true) yields
     * "IsAndroid: true\n".
     */
    private fun addAttribute(existingString: String, key: String, value: Any) : String = "$existingString$key: $value\n"

    private fun injectAdvertisingInfo(existingString: String) : String {
        var newString = existingString
        advertisingIdentifier?.let {
            newString = addAttribute(newString, "AdvertisingIdentifier", it)
        }
        // Always written, as the inverse of the limit-tracking flag, even when no identifier is
        // known.
        newString = addAttribute(newString, "AdvertisingTrackingEnabled", !isLimitTrackingEnabled)
        return newString
    }

    private fun injectAppInfo(existingString: String) : String {
        var newString = existingString
        newString = addAttribute(newString, "AppName", appName)
        newString = addAttribute(newString, "Version", versionNumber)
        newString = addAttribute(newString, "BundleID", applicationId)
        newString = addAttribute(newString, "UserAgent", userAgent)
        return newString
    }

    private fun injectDeviceInfo(existingString: String) : String {
        var newString = existingString
        // Pixel size comes from the system display metrics, giving for example "1080x2340".
        newString = addAttribute(newString, "SCREEN_RESOLUTION",  "${Resources.getSystem().displayMetrics.widthPixels}x${Resources.getSystem().displayMetrics.heightPixels}")
        newString = addAttribute(newString, "DISK_TOTAL_MB", DiskUtils.totalSpace())
        newString = addAttribute(newString, "DISK_FREE_MB", DiskUtils.freeSpace())
        newString = addAttribute(newString, "DISK_USED_MB", DiskUtils.usedSpace())

        return newString
    }

    private fun injectExternalAttributes(existingString: String) : String {
        var newString = existingString
        newString = addAttribute(newString, "RichieDeviceIdentifier", userToken)
        // Preferences are read on each call, so the external user id line appears only while that
        // key holds a value.
        PreferenceManager.getDefaultSharedPreferences(contextProvider()).let { prefs ->
            val externalUserId = prefs.getString("fi.selbenix.maggio.library.UserProfile.externalUserId", null)
            externalUserId?.let { newString = addAttribute(newString, "PublisherExternalUserId", it) }
        }
        accessLevelAnalytics?.let { analytics ->
            val accessLevel = analytics.accessLevel()
            newString = addAttribute(newString, "AccessLevel", accessLevel.analyticsValue)
            // The entitlement source is added only for the all-access level.
            if (accessLevel == NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT) {
                newString = addAttribute(newString, "AllAccessEntitlementSource", analytics.allAccessEventSource().analyticsValue)
            }
        }
        return newString
    }

    private fun injectGlobalAttributes(existingString: String) : String {
        var newString = existingString
        // mutableMapOf keeps insertion order, so the lines follow the key order that parsing
        // produced.
        globalAttributes?.forEach { newString = addAttribute(newString, it.key, it.value) }
        return newString
    }

    private fun injectOrientation(existingString: String) : String {
        // The orientation label is derived from the display's resolution through AnalyticsUtils.
        val orientation = AnalyticsUtils.getAnalyticsOrientation(AnalyticsUtils.getOrientationFromResolution(display))
        return addAttribute(existingString, "Orientation", orientation)
    }

    private fun injectSignedInStatus(existingString: String) : String {
        return addAttribute(existingString, "UserIsSignedIn", signedIn)
    }

    private fun injectSystemInfo(existingString: String) : String {
        var newString = existingString
        newString = addAttribute(newString, "OSVersion", Build.VERSION.RELEASE)
        newString = addAttribute(newString, "IsAndroid", true)
        newString = addAttribute(newString, "FirebaseInstanceId", firebaseInstanceId)
        return newString
    }

    private fun injectTimestamp(existingString: String) : String {
        var newString = existingString
        // One Date feeds both formatters, so both stamps describe the same instant.
        val date = Date()
        val timestamp = timestampFormatDefault.format(date)
        newString = addAttribute(newString, "Timestamp", timestamp)
        val timestampTZ = timestampFormatRFC3339.format(date)
        newString = addAttribute(newString, "TimestampLocalTZ", timestampTZ)

        return newString
    }

    /**
     * Each call recomputes timestamps and orientation and rereads preferences, so two calls can
     * differ.
     */
    override fun toString(): String = injectDeviceInfo(injectAppInfo(injectExternalAttributes(injectSignedInStatus(injectSystemInfo(injectTimestamp(injectOrientation(injectGlobalAttributes(injectAdvertisingInfo("")))))))))
}
