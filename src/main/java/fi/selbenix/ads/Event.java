package fi.selbenix.ads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One analytics event as it is stored: name path and parameters as JSON text, time in seconds.
 */
public class Event {
    public final String nameJSON;
    public final String parametersJSON;
    public final long timestamp;

    public Event(String nameJSON, String parametersJSON, long timestamp) {
        this.nameJSON = nameJSON;
        this.parametersJSON = parametersJSON;
        this.timestamp = timestamp;
    }

    /**
     * Takes {"name": [...], "parameters": {...}}; parameters may be missing.
     */
    public static Event createEventWithCurrentTimestamp(JSONObject eventObject) throws JSONException {
        JSONArray name = eventObject.getJSONArray("name");
        JSONObject parameters = eventObject.optJSONObject("parameters");
        return new Event(name.toString(), parameters == null ? null : parameters.toString(), System.currentTimeMillis() / 1000);
    }

    @Override
    public String toString() {
        return "Event{name=" + nameJSON + ", parameters=" + parametersJSON + ", timestamp=" + timestamp + "}";
    }
}
