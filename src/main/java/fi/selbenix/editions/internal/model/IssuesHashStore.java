package fi.selbenix.editions.internal.model;

import android.content.SharedPreferences;

/**
 * The hash of the last issues JSON that was parsed into the catalog. A body with the same hash is
 * not parsed again.
 */
public class IssuesHashStore {
    private static final String KEY_HASH = "fi.selbenix.editions.internal.model.IssuesHashStore.HASH";

    private final SharedPreferences mPreferences;

    public IssuesHashStore(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public String getHash() {
        return mPreferences.getString(KEY_HASH, null);
    }

    public void setHash(String hash) {
        if (hash == null) {
            mPreferences.edit().remove(KEY_HASH).apply();
        } else {
            mPreferences.edit().putString(KEY_HASH, hash).apply();
        }
    }
}
