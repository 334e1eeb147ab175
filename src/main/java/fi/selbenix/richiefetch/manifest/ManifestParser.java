/*
 * Turns manifest JSON into a Manifest by checking each element of its "files" array and resolving
 * the element's path against a root URL into a remote URL. Entries with a bad size, path or hash
 * are skipped with a warning. A missing or unknown encryption value, a repeated path, a URL
 * failure, an empty result or any exception makes the whole parse return null. parseManifest calls
 * staysInsideRoot and then resolveRelativePath for each entry that passes its checks.
 */
package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Log;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManifestParser {
    /**
     * Returns null on failure rather than throwing, because the outer catch takes any exception,
     * including a missing "files" key or an element that isn't an object.
     */
    public static Manifest parseManifest(String manifestJson, String rootUrl) {
        try {
            JSONObject manifestObject = new JSONObject(manifestJson);
            ArrayList<ManifestFile> files = new ArrayList<>();

            JSONArray filesArray = manifestObject.getJSONArray("files");
            // Holds only paths of accepted entries and compares exact strings, so "a/b" and "a\b"
            // count as different files.
            HashSet<String> filePathsBeingParsed = new HashSet<String>();
            for (int i = 0; i < filesArray.length(); i++) {
                JSONObject jsonFile = filesArray.getJSONObject(i);
                // A missing "bytes" key becomes -1 and is rejected by the size check below, while
                // 0 is accepted.
                long fileSize = jsonFile.optLong("bytes", -1);
                String relativePath = jsonFile.optString("file", "");
                String hashId = jsonFile.optString("sha256", "");
                int encryptionType = ManifestFile.NONE;
                // The key must be present even when its value is JSON null. Encryption is checked
                // before the other fields, so a bad value fails the whole manifest even on an
                // entry that would have been skipped.
                if (!jsonFile.has("encryption")) {
                    Log.error("Manifest file entry does not contain encryption type - " + jsonFile);
                    return null;
                }
                if (jsonFile.isNull("encryption")) {
                    encryptionType = ManifestFile.NONE;
                } else {
                    String encryption = jsonFile.getString("encryption");
                    if ("v1".equals(encryption)) {
                        encryptionType = ManifestFile.V1;
                    } else {
                        Log.error("Manifest file entry contains invalid encryption type - " + jsonFile);
                        return null;
                    }
                }

                // An entry skipped here is never added to the duplicate set, so a later valid
                // entry with the same path is still accepted.
                if (fileSize < 0) {
                    Log.warn("Manifest file entry contains invalid byte size - " + jsonFile);
                    continue;
                } else if (relativePath.isEmpty() || !staysInsideRoot(relativePath)) {
                    Log.warn("Manifest file entry contains invalid relative path - " + jsonFile);
                    continue;
                } else if (hashId.isEmpty()) {
                    Log.warn("Manifest file entry contains invalid sha256 - " + jsonFile);
                    continue;
                } else if (filePathsBeingParsed.contains(relativePath)) {
                    Log.error("Manifest contains same file multiple times - " + jsonFile);
                    return null;
                }
                filePathsBeingParsed.add(relativePath);

                String remoteUrl = null;
                try {
                    remoteUrl = resolveRelativePath(rootUrl, relativePath);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return null;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                }
                if (remoteUrl == null) {
                    return null;
                }

                files.add(new ManifestFile(remoteUrl, relativePath, hashId, fileSize, encryptionType));
            }
            // An array whose entries were all skipped counts as empty, just like an empty array.
            if (files.isEmpty()) {
                Log.error("Manifest is empty");
                return null;
            }
            return new Manifest(files);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits on both '/' and '\'. Only a component equal to ".." fails, so "a/../b" and "a\..\b"
     * are rejected while "..a/b" passes.
     */
    private static boolean staysInsideRoot(String relativePath) {
        for (String component : relativePath.split("[/\\\\]")) {
            if ("..".equals(component)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each '/'-separated component is encoded on its own, so slashes stay path separators.
     * URLEncoder uses form encoding, so its '+' for a space is replaced: "my file.txt" becomes
     * "my%20file.txt". The joined path is resolved by URI rules, so a root without a trailing
     * slash loses its last segment: ".../content/v1" plus "x" gives ".../content/x".
     */
    private static String resolveRelativePath(String rootUrl, String relativePath) throws Exception {
        URI baseUri = new URI(rootUrl);
        // String.split drops trailing empty strings, so "a/b/" yields the same components as
        // "a/b".
        String[] pathComponents = relativePath.split("/");
        ArrayList<String> encodedPathComponents = new ArrayList<>();
        for (String component : pathComponents) {
            String encodedComponent = URLEncoder.encode(component, "utf-8").replace("+", "%20");
            encodedPathComponents.add(encodedComponent);
        }
        Iterator<String> componentIterator = encodedPathComponents.iterator();

        StringBuilder pathBuilder = new StringBuilder();
        // Calls next() without a hasNext check. A path such as "/" splits into no components, and
        // the resulting exception reaches the outer catch in parseManifest, which then returns
        // null.
        pathBuilder.append(componentIterator.next());
        while (componentIterator.hasNext()) {
            pathBuilder.append("/");
            pathBuilder.append(componentIterator.next());
        }

        // If the root has no scheme, toURL throws IllegalArgumentException, which the outer catch
        // in parseManifest also turns into null.
        return baseUri.resolve(pathBuilder.toString()).toURL().toString();
    }
}
