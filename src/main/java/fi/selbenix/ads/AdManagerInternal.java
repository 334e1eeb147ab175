package fi.selbenix.ads;

import java.io.File;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parts of AdManager that the library's own classes (AdView, AdOperations, slot ads) use.
 */
public abstract class AdManagerInternal {
    public abstract boolean copyMraid(String identifier, File targetDir);

    public abstract void registerAdView(AdView adView, String adIdentifier);

    public abstract RichieMraidEventProcessor getEventProcessor();

    public abstract Executor getExecutor();

    public abstract void addErrorAnalyticsEvent(JSONArray eventName, JSONObject eventParameters);
}
