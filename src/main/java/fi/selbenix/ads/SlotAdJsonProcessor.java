/*
 * Parses the two JSON replies of the ad selector. processAd turns a single-ad reply into an
 * optional new selector state and an Ad, taking the Ad from AdLoading only when its package is
 * already loaded in the container. processAdList walks the ad list and tells the callback which
 * ads to enable and which are downloading. It starts loads for new ones and then deletes any
 * container ads the list no longer names. Unreadable input is logged, and for the list it is also
 * sent to the manager as error analytics events.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.common.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads what the ad selector returns.
 * An ad: {"identifier": "a1", "state": {...}} (state optional: the selector's new state to store).
 * The ad list: {"ads": [{"identifier": "a1", "url": "https://.../a1.zip", "size": 1234}, ...]}.
 */
public class SlotAdJsonProcessor {

    /**
     * Both fields stay null when the reply has no state, has no identifier, names an unloaded ad
     * or is not JSON.
     */
    public static class AdProcessingResult {
        public String state;
        public Ad ad;
    }

    public interface ProcessAdListCallback {
        void onDownloadAd(String identifier);

        void onEnableAd(String identifier);
    }

    /**
     * The ad is set only when its package is loaded in the container.
     */
    public static AdProcessingResult processAd(String adInfo, AdLoading adLoading, File container) {
        AdProcessingResult result = new AdProcessingResult();
        try {
            JSONObject json = new JSONObject(adInfo);
            // opt returns JSONObject.NULL for an explicit null, so both checks are needed to leave
            // state unset for {"state": null}.
            Object state = json.opt("state");
            if (state != null && state != JSONObject.NULL) {
                // For an object value this is its JSON text, e.g. {"n":1}.
                result.state = state.toString();
            }
            String identifier = json.optString("identifier", null);
            if (identifier != null) {
                if (adLoading.hasLoadedAd(identifier, container)) {
                    result.ad = adLoading.getAd(identifier, container);
                } else {
                    Log.warn("Selected ad '" + identifier + "' is not loaded.");
                }
            }
        } catch (JSONException e) {
            Log.error("Invalid ad info from selector: " + e);
        }
        return result;
    }

    /**
     * Loaded ads are enabled, the others are loaded into the container, and ads in the container
     * that the list no longer names are deleted. Entries that can't be read are reported as error
     * events.
     */
    public static void processAdList(String adList, AdManagerInternal manager, AdLoading adLoading, File container, ProcessAdListCallback callback) {
        JSONArray ads;
        try {
            // A reply that is not JSON or has no "ads" array returns before the delete pass, so
            // stored ads are kept.
            ads = new JSONObject(adList).getJSONArray("ads");
        } catch (JSONException e) {
            reportError(manager, "invalid_ad_list", e.toString());
            return;
        }
        // Holds only entries with both an identifier and a valid URL, so the package of an entry
        // that fails either check is deleted below.
        Set<String> listed = new HashSet<>();
        for (int i = 0; i < ads.length(); i++) {
            JSONObject entry = ads.optJSONObject(i);
            String identifier = entry == null ? null : entry.optString("identifier", null);
            String urlString = entry == null ? null : entry.optString("url", null);
            if (identifier == null || urlString == null) {
                reportError(manager, "invalid_ad", String.valueOf(entry));
                continue;
            }
            URL url;
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                reportError(manager, "invalid_ad", urlString);
                continue;
            }
            listed.add(identifier);
            if (adLoading.hasLoadedAd(identifier, container)) {
                callback.onEnableAd(identifier);
            } else if (adLoading.isLoadingAd(identifier, container)) {
                callback.onDownloadAd(identifier);
            } else {
                callback.onDownloadAd(identifier);
                // A missing size is passed as 0.
                adLoading.loadAd(identifier, url, entry.optLong("size", 0), container);
            }
        }
        // Removes everything in the container that is not in listed.
        for (String identifier : adLoading.getAdIdentifiers(container)) {
            if (!listed.contains(identifier)) {
                adLoading.deleteAd(identifier, container);
            }
        }
    }

    private static void reportError(AdManagerInternal manager, String name, String detail) {
        Log.error("Ad selector list: " + name + " " + detail);
        try {
            // The event name path is ["adselector", name], e.g. ["adselector", "invalid_ad"], and
            // the detail goes in {"detail": ...}.
            manager.addErrorAnalyticsEvent(new JSONArray().put("adselector").put(name), new JSONObject().put("detail", detail));
        } catch (JSONException e) {
            Log.error(e);
        }
    }
}
