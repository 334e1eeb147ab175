/*
 * Persists an AlertConfiguration as Gson JSON under a single shared-preferences key and parses it
 * back on each read, so every call to get builds a new object. Setting null removes the key.
 */
package fi.selbenix.editions.internal.model;

import android.content.SharedPreferences;

import fi.selbenix.editions.internal.util.ParseUtils;

import com.google.gson.Gson;

/**
 * The alert of the last issues JSON ("alert"), kept as JSON.
 */
public class IssuesJsonAlertConfigurationStore {
    private static final String KEY_ALERT = "fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore.ALERT";

    private final SharedPreferences mPreferences;

    public IssuesJsonAlertConfigurationStore(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    /**
     * Null when the last issues JSON had no alert.
     */
    public AlertConfiguration getAlertConfiguration() {
        final String json = mPreferences.getString(KEY_ALERT, null);
        // Changes made to a returned object are not stored until that object is passed to
        // setAlertConfiguration again.
        return json != null ? ParseUtils.parseFromJSON(json, AlertConfiguration.class) : null;
    }

    public void setAlertConfiguration(AlertConfiguration alertConfiguration) {
        if (alertConfiguration == null) {
            mPreferences.edit().remove(KEY_ALERT).apply();
        } else {
            mPreferences.edit().putString(KEY_ALERT, new Gson().toJson(alertConfiguration)).apply();
        }
    }
}
