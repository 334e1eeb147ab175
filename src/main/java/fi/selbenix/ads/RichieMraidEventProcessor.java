package fi.selbenix.ads;

import fi.selbenix.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the messages an ad's script sends through RichieAndroidJSI.messageReceived(name,
 * parameter, json):
 * "notification" (json: an MRAID notification) goes to analytics;
 * "setPersistedParameter" (json: {"key", "value"}) and "getPersistedParameter" (json: {"key"})
 * use the global persisted parameters;
 * "nativeRequest" (json: see MraidNativeRequest) makes an HTTP request.
 * Where there is an answer, it goes back to the script as
 * mraid.richie.onNativeResponse(parameter, answer), parameter being the script's callback id.
 */
public class RichieMraidEventProcessor {
    public interface Responder {
        void respond(String script);
    }

    private final AnalyticsMraidEventProcessor mAnalyticsProcessor;
    private final KeyValueStore mGlobalParameters;
    private final MraidNativeRequest mNativeRequest;

    public RichieMraidEventProcessor(AnalyticsUploader analyticsUploader, KeyValueStore globalParameters, MraidNativeRequest nativeRequest) {
        mAnalyticsProcessor = new AnalyticsMraidEventProcessor(analyticsUploader);
        mGlobalParameters = globalParameters;
        mNativeRequest = nativeRequest;
    }

    public void processMessage(String messageName, final String parameter, String objectAsJson, final Responder responder) {
        try {
            switch (messageName) {
                case "notification":
                    mAnalyticsProcessor.processAnalyticsEvent(new JSONObject(objectAsJson));
                    break;
                case "setPersistedParameter": {
                    JSONObject json = new JSONObject(objectAsJson);
                    mGlobalParameters.set(json.getString("key"), json.isNull("value") ? null : json.getString("value"));
                    break;
                }
                case "getPersistedParameter": {
                    String value = mGlobalParameters.get(new JSONObject(objectAsJson).getString("key"));
                    respond(responder, parameter, new JSONObject().put("value", value == null ? JSONObject.NULL : value));
                    break;
                }
                case "nativeRequest":
                    mNativeRequest.perform(objectAsJson, response -> respond(responder, parameter, response));
                    break;
                default:
                    Log.debug("Unknown MRAID message: " + messageName);
                    break;
            }
        } catch (JSONException e) {
            Log.error("Invalid MRAID message " + messageName + ": " + e);
        }
    }

    private static void respond(Responder responder, String callbackId, JSONObject answer) {
        if (responder != null && callbackId != null) {
            responder.respond("mraid.richie.onNativeResponse(" + JSONObject.quote(callbackId) + ", " + answer + ");");
        }
    }
}
