/*
 * Keeps PublisherData in shared preferences as Gson JSON under a single key and parses a new
 * object on every read. Null clears the key, and getPublisherData returns null until data has been
 * set.
 */
package fi.selbenix.editions.internal.model;

import android.content.SharedPreferences;

import fi.selbenix.editions.internal.util.ParseUtils;

import com.google.gson.Gson;

public class PublisherDataStore {
    private static final String KEY_PUBLISHER = "fi.selbenix.editions.internal.model.PublisherDataStore.PUBLISHER";

    private final SharedPreferences mPreferences;

    public PublisherDataStore(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public PublisherData getPublisherData() {
        final String json = mPreferences.getString(KEY_PUBLISHER, null);
        return json != null ? ParseUtils.parseFromJSON(json, PublisherData.class) : null;
    }

    public void setPublisherData(PublisherData publisherData) {
        if (publisherData == null) {
            mPreferences.edit().remove(KEY_PUBLISHER).apply();
        } else {
            // Only the serialized fields are stored, here the display name under its JSON name.
            mPreferences.edit().putString(KEY_PUBLISHER, new Gson().toJson(publisherData)).apply();
        }
    }
}
