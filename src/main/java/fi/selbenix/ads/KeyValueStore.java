/*
 * Keeps string entries in an in-memory JSON object, each stamped with the clock's time when
 * written. Every change schedules a full rewrite of the file on the executor. All access goes
 * through synchronized methods, and each save turns the whole object into text under the lock, so
 * the executor only writes a complete snapshot.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.Clock;
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.common.Log;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * String values kept in memory and persisted to a JSON file ({key: {"value": v, "modified": ms}})
 * on the given executor. The file is read once, when the store is made.
 */
public class KeyValueStore implements ReadWriteKeyValueStore {
    private final File mFile;
    private final Executor mExecutor;
    private final Clock mClock;
    private final JSONObject mValues;

    public KeyValueStore(File file, Executor executor, Clock clock) {
        mFile = file;
        mExecutor = executor;
        mClock = clock;
        // A missing, unreadable or malformed file starts the store empty; a bad file stays in
        // place until the next save overwrites it.
        mValues = read(file);
    }

    @Override
    public synchronized String get(String key) {
        JSONObject entry = mValues.optJSONObject(key);
        // Entries that are not objects, or that have no "value", read as null.
        return entry == null ? null : entry.optString("value", null);
    }

    /**
     * A null value removes the key.
     */
    @Override
    public synchronized void set(String key, String value) {
        try {
            if (value == null) {
                mValues.remove(key);
            } else {
                mValues.put(key, new JSONObject().put("value", value).put("modified", mClock.currentTimeMillis()));
            }
        } catch (JSONException e) {
            Log.error(e);
            // On a JSON error the change is not saved.
            return;
        }
        save();
    }

    @Override
    public synchronized void clear() {
        // Removes every key through the key iterator, then saves the now empty object.
        for (Iterator<String> keys = mValues.keys(); keys.hasNext(); ) {
            keys.next();
            keys.remove();
        }
        save();
    }

    private void save() {
        final String contents = mValues.toString();
        mExecutor.execute(() -> SlotAdFiles.write(mFile, contents));
    }

    private static JSONObject read(File file) {
        if (file.exists()) {
            try {
                String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                return new JSONObject(text);
            } catch (IOException | JSONException e) {
                Log.error("Could not read " + file + ": " + e);
            }
        }
        return new JSONObject();
    }
}
