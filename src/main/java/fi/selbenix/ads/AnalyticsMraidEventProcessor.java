/*
 * Turns MRAID ad notifications, given as JSON objects, into analytics events and hands them to an
 * IAnalyticsLogger. processAnalyticsEvent drops notifications without an ad identifier, then picks
 * the event name from notificationType: custom script events take their name path from the
 * payload, URL-open notifications become "click", and any other type is used as it stands.
 * createEventInfo copies the optional adIdentifier, duration and url fields into the parameters.
 * Every failure is logged and swallowed, so a bad notification produces no event and throws
 * nothing.
 */
package fi.selbenix.ads;

import fi.selbenix.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsMraidEventProcessor {
    public static final String NAME_KEY = "name";
    public static final String PARAMETERS_KEY = "parameters";
    public final static String AD_IDENTIFIER_KEY = "adIdentifier";

    final private IAnalyticsLogger mAnalyticsUploader;

    public AnalyticsMraidEventProcessor(final IAnalyticsLogger analyticsUploader) {
        mAnalyticsUploader = analyticsUploader;
    }

    /**
     * Builds an object holding name and parameters, leaving parameters out when none of the three
     * fields is present; a non-numeric duration throws JSONException to the caller.
     */
    private JSONObject createEventInfo(final JSONObject data, final JSONArray name) throws JSONException {
        final JSONObject eventInfo = new JSONObject();
        eventInfo.put(NAME_KEY, name);

        JSONObject parameters = new JSONObject();

        if (data.has("adIdentifier")) {
            parameters.put("adIdentifier", data.getString("adIdentifier"));
        }

        if (data.has("duration")) {
            parameters.put("duration", data.getDouble("duration"));
        }

        if (data.has("url")) {
            parameters.put("url", data.getString("url"));
        }

        if (parameters.length() > 0) {
            eventInfo.put("parameters", parameters);
        }

        return eventInfo;
    }

    /**
     * Wraps the single name in an array, so "click" becomes ["click"].
     */
    private void processAnalyticsNotification(final JSONObject data, final String eventName) {
        try {
            JSONArray name = new JSONArray();
            name.put(eventName);

            JSONObject eventInfo = createEventInfo(data, name);
            mAnalyticsUploader.addAnalyticsEvent(Event.createEventWithCurrentTimestamp(eventInfo));
        } catch (final Exception exception) {
            Log.error(exception.toString());
        }
    }

    private void processCustomAnalyticsNotification(final JSONObject data) {
        try {
            // A missing payload sends nothing and logs nothing, while a missing or non-array
            // event_name_path throws and is logged.
            if (data.has("payload")) {
                JSONObject payload = data.getJSONObject("payload");

                JSONArray eventNamePath = payload.getJSONArray("event_name_path");

                JSONArray name = new JSONArray();
                // Puts "script" first, so event_name_path ["video","start"] gives the name
                // ["script","video","start"].
                name.put(0, "script");
                for (int i = 0; i < eventNamePath.length(); i++) {
                    name.put(eventNamePath.get(i));
                }

                JSONObject eventInfo = createEventInfo(data, name);
                mAnalyticsUploader.addAnalyticsEvent(Event.createEventWithCurrentTimestamp(eventInfo));
            }
        } catch (final Exception exception) {
            Log.error(exception.toString());
        }
    }

    public void processAnalyticsEvent(final JSONObject data) {
        if (!data.has(AD_IDENTIFIER_KEY)) {
            Log.debug("Event does not have ad identifier, ignoring.");
            return;
        }

        try {
            // A missing notificationType throws JSONException, which the catch below logs.
            String eventName = data.getString("notificationType");
            Log.debug("Received notification of type: " + eventName);

            switch (eventName) {
                case "richie.analyticsevent":
                    processCustomAnalyticsNotification(data);
                    break;
                case "fi.selbenix.openUrlNotification":
                    processAnalyticsNotification(data, "click");
                    break;
                default:
                    processAnalyticsNotification(data, eventName);
                    break;
            }

        } catch (final Exception exception) {
            Log.error(exception.toString());
        }
    }
}
