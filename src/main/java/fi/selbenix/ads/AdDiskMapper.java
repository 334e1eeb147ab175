/*
 * Keeps a map from container absolute path to a Properties of ad identifier and URL, mirrored in
 * mContainers and rewritten whole to disk after each change that alters it. loadContainers fills
 * the cache from the file, so it must run before put or remove: a put on the empty cache would
 * write a file holding only the new entry. Read failures are logged and give the entries read so
 * far, and JSON write failures are logged. The public instance methods are synchronized on the
 * instance.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists which ads each container holds: container path -> (ad identifier -> package URL), in
 * one JSON file in the base dir. Every change is written at once.
 */
public class AdDiskMapper {
    private static final String MAPPING_FILE_NAME = "ad-containers.json";

    private final File mMappingFile;
    private final Map<String, Properties> mContainers = new HashMap<>();

    public AdDiskMapper(File baseDir) {
        mMappingFile = new File(baseDir, MAPPING_FILE_NAME);
    }

    /**
     * After the legacy data dir has been renamed to the new base dir, the stored container paths
     * that pointed into the old dir are moved to the same place under the new one.
     */
    public static void migrateSlotAdContainerDirs(File oldDir, File newBaseDir) {
        File mappingFile = new File(newBaseDir, MAPPING_FILE_NAME);
        Map<String, Properties> containers = read(mappingFile);
        Map<String, Properties> migrated = new HashMap<>();
        String oldPrefix = oldDir.getAbsolutePath();
        for (Map.Entry<String, Properties> entry : containers.entrySet()) {
            String path = entry.getKey();
            // The separator check keeps a sibling such as /data/old2 from matching the prefix
            // /data/old. For example, /data/old/slot1 with new base /data/new becomes
            // /data/new/slot1, and other paths are kept as they are.
            if (path.equals(oldPrefix) || path.startsWith(oldPrefix + File.separator)) {
                path = newBaseDir.getAbsolutePath() + path.substring(oldPrefix.length());
            }
            migrated.put(path, entry.getValue());
        }
        // The file is rewritten even when no path matched; the ad maps are carried over unchanged.
        write(mappingFile, migrated);
    }

    public synchronized Map<String, Properties> loadContainers(File baseDir) {
        // The cache is replaced, not merged, so entries that are only in memory are lost.
        mContainers.clear();
        mContainers.putAll(read(mMappingFile));
        // Each Properties is copied, so callers can change the returned maps without touching the
        // cache.
        Map<String, Properties> copy = new HashMap<>();
        for (Map.Entry<String, Properties> entry : mContainers.entrySet()) {
            Properties properties = new Properties();
            properties.putAll(entry.getValue());
            copy.put(entry.getKey(), properties);
        }
        return copy;
    }

    public synchronized void put(String identifier, String url, File container) {
        // The key is the absolute path, the same form the file and the migration use; putting an
        // existing identifier again replaces its URL.
        String key = container.getAbsolutePath();
        Properties properties = mContainers.get(key);
        if (properties == null) {
            properties = new Properties();
            mContainers.put(key, properties);
        }
        properties.setProperty(identifier, url);
        write(mMappingFile, mContainers);
    }

    public synchronized void remove(String identifier, File container) {
        Properties properties = mContainers.get(container.getAbsolutePath());
        // The file is written only when an entry was actually removed; unknown containers or
        // identifiers change nothing.
        if (properties != null && properties.remove(identifier) != null) {
            write(mMappingFile, mContainers);
        }
    }

    public synchronized void remove(File container) {
        if (mContainers.remove(container.getAbsolutePath()) != null) {
            write(mMappingFile, mContainers);
        }
    }

    private static Map<String, Properties> read(File file) {
        Map<String, Properties> containers = new HashMap<>();
        // A missing file means no containers yet, not an error.
        if (!file.exists()) {
            return containers;
        }
        try {
            String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(text);
            for (Iterator<String> paths = json.keys(); paths.hasNext(); ) {
                String path = paths.next();
                JSONObject ads = json.getJSONObject(path);
                Properties properties = new Properties();
                for (Iterator<String> ids = ads.keys(); ids.hasNext(); ) {
                    String id = ids.next();
                    properties.setProperty(id, ads.getString(id));
                }
                containers.put(path, properties);
            }
        } catch (IOException | JSONException e) {
            Log.error("Could not read ad mapping: " + e);
        }
        return containers;
    }

    private static void write(File file, Map<String, Properties> containers) {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Properties> entry : containers.entrySet()) {
                JSONObject ads = new JSONObject();
                // Only entries with String keys and values are written.
                for (String id : entry.getValue().stringPropertyNames()) {
                    ads.put(id, entry.getValue().getProperty(id));
                }
                json.put(entry.getKey(), ads);
            }
            SlotAdFiles.write(file, json.toString());
        } catch (JSONException e) {
            Log.error("Could not write ad mapping: " + e);
        }
    }
}
