/*
 * Stores a manifest's raw JSON text and its root URL together in a small JSON wrapper file, and
 * reads such a file back. Loading passes the stored text through ManifestParser again, so a saved
 * manifest is checked anew on each load.
 */
package fi.selbenix.richiefetch.manifest;

import fi.selbenix.common.Helpers;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ManifestPersistence {
    private static final String MANIFEST_JSON_KEY = "json";
    private static final String MANIFEST_ROOT_URL_KEY = "root_url";

    /**
     * Returns null if the file is missing, Helpers.loadJsonObject yields null, either key is
     * absent (getString throws JSONException) or ManifestParser rejects the text.
     */
    public static Manifest parseManifestFromPath(String manifestPath) {
        File manifestFile = new File(manifestPath);
        if (!manifestFile.exists()) {
            return null;
        }
        JSONObject manifestData = Helpers.loadJsonObject(manifestFile);
        if (manifestData == null) {
            return null;
        }
        try {
            String json = manifestData.getString(MANIFEST_JSON_KEY);
            String rootUrl = manifestData.getString(MANIFEST_ROOT_URL_KEY);
            Manifest parsed = ManifestParser.parseManifest(json, rootUrl);
            return parsed;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the manifest text as a string value without parsing it, so a write can succeed even
     * for text that parseManifestFromPath would later reject. Returns false on a JSON or I/O
     * error.
     */
    public static boolean writeManifestData(String manifestJson, String rootUrl, String path) {
        JSONObject object = new JSONObject();
        try {
            object.put(MANIFEST_JSON_KEY, manifestJson);
            object.put(MANIFEST_ROOT_URL_KEY, rootUrl);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        File destination = new File(path);
        try {
            String toWrite = object.toString();
            // Replaces any existing file. This overload of commons-io writes with the platform
            // default charset.
            FileUtils.writeStringToFile(destination, toWrite);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
