package fi.selbenix.editions.internal.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import fi.selbenix.common.Log;

import java.io.IOException;

public final class ParseUtils {
    private ParseUtils() {}

    /**
     * Reads a string value; a JSON null gives the fallback.
     */
    public static String optString(JsonReader in, String fallback) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return fallback;
        }
        return in.nextString();
    }

    /**
     * Returns null when the JSON does not parse into the class.
     */
    public static <T> T parseFromJSON(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (JsonParseException | IllegalStateException e) {
            Log.error("Parsing " + type.getSimpleName() + " failed", e);
            return null;
        }
    }
}
