/*
 * Indexes sha256 hash IDs to the absolute paths where a file with that hash may exist, built from
 * manifests paired with content directories. Manifests registered by path are remembered as
 * manifest-path to content-dir pairs and saved in a DataStore as pairs of bookmark dictionaries
 * from RelativePathFactory. The constructor reloads them and prunes pairs whose files are gone.
 * Ephemeral manifests feed only the hash index. Lookups through potentialPathsForHashId return
 * copies of the index. Every method except the constructor, addFilesFromManifestPath, the bookmark
 * helpers and the two public register methods is synchronized on the instance.
 */
package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.files.DataStore;
import fi.selbenix.common.files.RelativePath;
import fi.selbenix.common.files.RelativePathFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ManifestRegistry implements HashIdPathProvider {
    /**
     * Manifest path to content directory path. This map alone is what persistRegistry writes, so
     * ephemeral manifests never appear in it.
     */
    private final HashMap<String, String> mRegisteredManifests;
    /**
     * Hash ID to the absolute paths of every file with that hash across all manifests added. No
     * method in this class removes entries, so re-registering a manifest with a new content
     * directory keeps the old paths as well.
     */
    private final HashMap<String, HashSet<String>> mHashIds;
    private final DataStore mRegistryFile;
    private final RelativePathFactory mRelativePathFactory;

    public ManifestRegistry(DataStore registryFile, RelativePathFactory relativePathFactory) {
        mRegisteredManifests = new HashMap<>();
        mHashIds = new HashMap<>();
        mRegistryFile = registryFile;
        mRelativePathFactory = relativePathFactory;
        // Runs in the constructor, so the index is filled before any lookup, and the store may be
        // rewritten at once if stale entries are pruned.
        loadRegistry();
    }

    /**
     * Returns true only if at least one absolute path was new to its hash set. For example, a
     * manifest whose two files are both already indexed under the same directory returns false. An
     * empty manifest also returns false.
     */
    private synchronized boolean addFilesFromManifest(Manifest manifest, String contentDirPath) {
        boolean noAdditions = true;
        for (ManifestFile file : manifest.getFiles()) {
            HashSet<String> filePaths = mHashIds.get(file.getHashId());
            if (filePaths == null) {
                filePaths = new HashSet<>();
                mHashIds.put(file.getHashId(), filePaths);
            }

            String fullPath = new File(contentDirPath, file.getRelativePath()).getAbsolutePath();
            // The first condition keeps noAdditions false once any new path has been seen.
            if (!noAdditions || !filePaths.contains(fullPath)) {
                noAdditions = false;
            }
            filePaths.add(fullPath);
        }
        return !noAdditions;
    }

    /**
     * Returns false both when the manifest can't be read or parsed and when it adds no new paths,
     * so callers can't tell these cases apart.
     */
    private boolean addFilesFromManifestPath(String manifestPath, String contentDirPath) {
        Manifest manifest = ManifestPersistence.parseManifestFromPath(manifestPath);
        if (manifest == null) {
            return false;
        }
        return addFilesFromManifest(manifest, contentDirPath);
    }

    private HashMap<String, String> bookmarkFromPath(String fileSystemPath) {
        RelativePath path = mRelativePathFactory.relativePath(fileSystemPath);
        if (path == null) {
            Log.error("Creating bookmark from path failed: " + fileSystemPath);
            return null;
        }
        return path.dictionaryRepresentation();
    }

    /**
     * A structurally bad entry (null, not two elements or a null bookmark) stops the load at once
     * without rewriting the store, and entries already read stay loaded. A bookmark that won't
     * resolve is skipped without marking the store for rewrite. A missing manifest or content
     * directory marks it, so the next write drops that pair.
     */
    private synchronized void loadRegistry() {
        byte[] data = mRegistryFile.read();
        if (data == null) {
            Log.debug("Reading persisted registry failed.");
            return;
        }

        List<List<HashMap<String, String>>> deserialized = (List<List<HashMap<String, String>>>) Helpers.deserialize(data);
        if (deserialized == null) {
            Log.error("Deserializing persisted registry data failed.");
            return;
        }

        boolean shouldPersistRegistry = false;
        for (List<HashMap<String, String>> entry : deserialized) {
            if (entry == null) {
                Log.error("Parsed registry entry is not valid.");
                return;
            }
            if (entry.size() != 2) {
                Log.error("Parsed registry entry is not valid.");
                return;
            }
            HashMap<String, String> manifestBookmark = entry.get(0);
            if (manifestBookmark == null) {
                Log.error("Parsed registry entry is not valid.");
                return;
            }
            HashMap<String, String> contentDirBookmark = entry.get(1);
            if (contentDirBookmark == null) {
                Log.error("Parsed registry entry is not valid.");
                return;
            }
            String manifestPath = pathFromBookmark(manifestBookmark);
            if (manifestPath == null) {
                Log.info("Cannot parse path from bookmark data: " + manifestBookmark);
                continue;
            }
            String contentDirPath = pathFromBookmark(contentDirBookmark);
            if (contentDirPath == null) {
                Log.info("Cannot parse path from bookmark data: " + contentDirBookmark);
                continue;
            }

            File manifest = new File(manifestPath);
            if (!manifest.exists() || manifest.isDirectory()) {
                Log.info("Invalid manifest file path: " + manifestPath);
                shouldPersistRegistry = true;
                continue;
            }
            File contentDir = new File(contentDirPath);
            if (!contentDir.exists() || !contentDir.isDirectory()) {
                Log.info("Invalid content dir path: " + contentDirPath);
                shouldPersistRegistry = true;
                continue;
            }
            // A false result also comes from a manifest whose paths were all indexed by an earlier
            // entry, so such a pair is not registered and is pruned when the store is rewritten.
            if (!addFilesFromManifestPath(manifestPath, contentDirPath)) {
                Log.info("Couldn't add manifest at path" + manifestPath);
                shouldPersistRegistry = true;
            } else {
                mRegisteredManifests.put(manifestPath, contentDirPath);
            }
        }
        if (shouldPersistRegistry) {
            persistRegistry();
        }
    }

    private String pathFromBookmark(HashMap<String, String> bookmarkData) {
        RelativePath path = mRelativePathFactory.relativePath(bookmarkData);
        if (path == null) {
            Log.error("Creating bookmark from bookmark failed: " + bookmarkData);
            return null;
        }
        return path.absolutePath();
    }

    /**
     * Rewrites the whole store from mRegisteredManifests. A pair whose bookmark can't be built is
     * left out of the written data, and nothing is written if serialization yields null.
     */
    private synchronized void persistRegistry() {
        List<List<HashMap<String, String>>> persistable = new ArrayList<>();
        for (String manifestPath : mRegisteredManifests.keySet()) {
            String contentDirPath = mRegisteredManifests.get(manifestPath);

            HashMap<String, String> manifestBookmark = bookmarkFromPath(manifestPath);
            HashMap<String, String> contentDirBookmark = bookmarkFromPath(contentDirPath);
            if (manifestBookmark == null || contentDirBookmark == null) {
                continue;
            }

            HashMap<String, String> manifestData = manifestBookmark;
            HashMap<String, String> contentDirData = contentDirBookmark;
            // Each entry is a two-element list of manifest bookmark then content-dir bookmark,
            // matching the order and the size check in loadRegistry.
            List entryData = new ArrayList(Arrays.asList(manifestData, contentDirData));
            persistable.add(entryData);
        }
        byte[] data = Helpers.serialize(persistable);
        if (data == null) {
            Log.error("Creating persistable registry failed.");
            return;
        }
        boolean success = mRegistryFile.write(data);
        if (!success) {
            Log.error("Persisting registry failed with error.");
        }
    }

    /**
     * A repeated manifest path replaces its content directory in the map before the store is
     * rewritten.
     */
    private synchronized void register(String manifestPath, String contentDirPath) {
        mRegisteredManifests.put(manifestPath, contentDirPath);
        persistRegistry();
    }

    @Override
    public synchronized List<String> potentialPathsForHashId(String hashId) {
        HashSet<String> paths = mHashIds.get(hashId);
        if (paths == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(paths);
    }

    /**
     * Adds paths to the index only. Nothing is persisted, so the paths vanish when a new registry
     * is built, and the boolean result is ignored.
     */
    public void registerEphemeralManifest(Manifest manifest, String contentDirPath) {
        addFilesFromManifest(manifest, contentDirPath);
    }

    /**
     * Skips registering only when the manifest adds nothing new and its path is already
     * registered. A new path is registered and persisted even if its manifest failed to parse;
     * loadRegistry then prunes it on the next load.
     */
    public void registerManifestFromPath(String manifestPath, String contentDirPath) {
        boolean isAlreadyRegistered = mRegisteredManifests.containsKey(manifestPath);
        if (!addFilesFromManifestPath(manifestPath, contentDirPath) && isAlreadyRegistered) {
            return;
        }
        register(manifestPath, contentDirPath);
    }
}
