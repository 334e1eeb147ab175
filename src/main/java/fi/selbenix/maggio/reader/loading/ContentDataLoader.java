/*
 * Reads a gzip-compressed JSON file and turns it into ContentData holding tappable link areas and
 * an optional crossword model. loadContentData inflates and parses the file, maps each "links"
 * entry through parseLink and parseRect, and hands the "feat" object to Gson for the crossword
 * model. A file that cannot be read, or that has neither links nor crossword data, yields null,
 * while single bad links are skipped with a warning and the rest are kept.
 */
package fi.selbenix.maggio.reader.loading;

import android.graphics.RectF;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel;
import fi.selbenix.maggio.reader.model.ContentData;
import fi.selbenix.maggio.reader.model.ContentDataLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContentDataLoader {
    /**
     * The org.json object is serialized to text and parsed again by Gson, and any mapping error
     * yields null instead of a partial model.
     */
    private CrosswordsPageModel parseCrosswords(JSONObject featJSONObject) {
        if (featJSONObject == null) { return null; }

        Gson gson = new GsonBuilder().create();
        Type crosswordPageModelType = new TypeToken<CrosswordsPageModel>() { }.getType();
        JsonParser parser = new JsonParser();
        JsonObject jsonRootObject = (JsonObject) parser.parse(featJSONObject.toString());

        try {
            CrosswordsPageModel model = gson.fromJson(jsonRootObject, crosswordPageModelType);
            return model;
        }
        catch (Exception ex) {
            return null;
        }
    }

    private static JSONObject readGzippedFile(File path) {
        FileInputStream fileStream = null;
        try {
            // The compressed file length is only a starting capacity; the writer grows as the
            // inflated text is appended.
            StringWriter stringWriter = new StringWriter((int) path.length());
            fileStream = new FileInputStream(path);
            // The reader decodes bytes with the platform default charset.
            InputStreamReader fileReader = new InputStreamReader(new GZIPInputStream(fileStream));

            char[] buffer = new char[0x2800];
            int bytesRead;
            while ((bytesRead = fileReader.read(buffer)) > 0) {
                stringWriter.write(buffer, 0, bytesRead);
            }

            String json = stringWriter.toString();

            fileReader.close();
            stringWriter.close();

            return new JSONObject(json);
        }
        catch (Exception x) {
            Log.warn(x);
            IOUtils.closeQuietly(fileStream);
            return null;
        }
    }

    public ContentData loadContentData(File path) {
        JSONObject jsonObject = readGzippedFile(path);

        if (jsonObject == null) { return null; }

        // Do we have crossword data or links?
        boolean hasLinks = jsonObject.has("links");
        // Crossword data counts only when "feat" is an object containing "crosswords"; the whole
        // "feat" object, not just that key, is what parseCrosswords receives.
        boolean hasCrossword = jsonObject.optJSONObject("feat") != null
            && jsonObject.optJSONObject("feat").has("crosswords");

        if (!hasLinks && !hasCrossword) {
            return null;
        }

        JSONArray jsonLinks = jsonObject.optJSONArray("links");
        ArrayList<ContentDataLink> links = null;

        // links stays null when "links" is absent or empty, so ContentData can receive null links,
        // e.g. for {"feat":{"crosswords":{}}}.
        if (jsonLinks != null && jsonLinks.length() > 0) {
            links = new ArrayList<>();

            for (int index = 0; index < jsonLinks.length(); ++index) {
                JSONObject jsonLink = jsonLinks.optJSONObject(index);
                ContentDataLink link = (jsonLink != null) ? parseLink(jsonLink) : null;

                if (link != null) {
                    links.add(link);
                }
                else {
                    Log.warn("Invalid link in JSON at path '" + path + "', JSON: '" + jsonLinks + "', index " + index + ".");
                }
            }
        }

        CrosswordsPageModel crosswords = parseCrosswords(jsonObject.optJSONObject("feat"));

        ContentData contentData = new ContentData(links, crosswords);
        return contentData;
    }

    /**
     * Builds a link from an "r" rect array and a "u" URL string; a missing rect, an invalid rect
     * or a URL that new URL rejects each return null.
     */
    public ContentDataLink parseLink(JSONObject jsonLink) {
        JSONArray jsonRect = jsonLink.optJSONArray("r");

        if (jsonRect == null) {
            Log.warn("Link JSON is missing rect '" + jsonLink + "'.");
            return null;
        }

        String urlString = jsonLink.optString("u");

        if (urlString == null) {
            Log.warn("Link JSON is missing URL '" + jsonLink + "'.");
            return null;
        }

        RectF rect = parseRect(jsonRect);

        if (rect == null) {
            return null;
        }

        URL url;

        try {
            url = new java.net.URL(urlString);
        }
        catch (MalformedURLException e) {
            Log.warn("Malformed URL '" + urlString + "'.");
            return null;
        }

        ContentDataLink link = new ContentDataLink();
        link.setArea(rect);
        link.setURL(url);

        return link;
    }

    /**
     * Reads the array as [left, top, width, height] and converts it to edges: [10, 20, 30, 40]
     * becomes RectF(10, 20, 40, 60).
     */
    public RectF parseRect(JSONArray jsonRect) {
        // Check arguments.

        if (jsonRect == null) {
            return null;
        }
        else if (jsonRect.length() != 4) {
            Log.warn("Expected 4 values, array is: '" + jsonRect + "'.");
            return null;
        }

        for (int index = 0; index < 4; ++index) {
            // Non-numeric entries read as the default -1, so they fail the negative test the same
            // as real negatives.
            double value = jsonRect.optDouble(index, -1);
            boolean valueLessThanZero = (value < 0);
            boolean indexIsWidth = (index >= 2);
            // Width and height must be strictly positive, while left and top may be zero: [0, 0,
            // 0, 5] is rejected for its zero width.
            boolean valueZeroOnWidth = indexIsWidth && (value <= 0);

            if (value == -1 || valueLessThanZero || valueZeroOnWidth) {
                Log.warn("Invalid value at index " + index + ", array is: '" + jsonRect + "'.");
                return null;
            }
        }

        float left = (float) jsonRect.optDouble(0);
        float top = (float) jsonRect.optDouble(1);
        float width = (float) jsonRect.optDouble(2);
        float height = (float) jsonRect.optDouble(3);

        float right = left + width;
        float bottom = top + height;

        RectF rect = new RectF(left, top, right, bottom);
        return rect;
    }
}
