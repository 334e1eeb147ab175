/*
 * Lets Gson keep any JSON value in a String field. Reading turns the subtree into compact JSON
 * text, and writing puts that text back verbatim.
 */
package fi.selbenix.maggio.library.util;

import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Keeps a JSON subtree as its raw JSON text.
 */
public class RawJsonAdapter extends TypeAdapter<String> {
    @Override
    public void write(JsonWriter out, String value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.jsonValue(value);
        }
    }

    @Override
    public String read(JsonReader in) throws IOException {
        // A JSON null becomes a Java null, not the text "null".
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return JsonParser.parseReader(in).toString();
    }
}
