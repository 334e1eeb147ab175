package fi.selbenix.editions.internal.model;

import android.content.SharedPreferences;

/**
 * The ETag of the last issues JSON, sent back as If-None-Match on the next sync.
 */
public class IssuesEtagStore {
    private static final String KEY_ETAG = "fi.selbenix.editions.internal.model.IssuesEtagStore.ETAG";

    private final SharedPreferences mPreferences;

    public IssuesEtagStore(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    public String getEtag() {
        return mPreferences.getString(KEY_ETAG, null);
    }

    /**
     * A null ETag removes the stored one, so the next fetch is unconditional.
     */
    public void setEtag(String etag) {
        if (etag == null) {
            mPreferences.edit().remove(KEY_ETAG).apply();
        } else {
            mPreferences.edit().putString(KEY_ETAG, etag).apply();
        }
    }
}
