/*
 * Chooses the News3000 layout specification through three steps whose result types feed one
 * another. loadConfigAsset reads the bytes of the named asset, and processAsset parses them with
 * Gson into a LayoutSpecification. findSpecification then prefers the parsed spec, falls back to
 * the spec embedded in the app config, and otherwise reports NoSpecFound. A missing asset, a null
 * parse or a parse exception each logs a warning and carries a null spec forward.
 */
package fi.selbenix.maggio.library.n3k;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.selbenix.common.Log;
import fi.selbenix.common.appconfig.n3k.GsonSetupKt;
import fi.selbenix.common.appconfig.n3k.LayoutSpecification;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ConfigSelectorKt {
    /**
     * Builds only the tail of a warning, saying whether findSpecification can still fall back on a
     * spec from the app config.
     */
    private static final String appConfigFallback(ConfigSelector.N3KConfig config) {
        if (config.getLayoutSpec() != null) {
            return "falling back on config from app config";
        } else {
            return "not found in app config either, not using News3000";
        }
    }

    static final ConfigSelector.Selection findSpecification(AssetProcessingResult r) {
        ConfigSelector.Selection result;
        LayoutSpecification spec = r.getSpec();
        if (spec != null) {
            result = new ConfigSelector.Selection.Spec(spec);
        } else {
            spec = r.getConfig().getLayoutSpec();
            if (spec != null) {
                result = new ConfigSelector.Selection.Spec(spec);
            } else {
                result = null;
            }
        }
        if (result == null) {
            result = ConfigSelector.Selection.NoSpecFound.INSTANCE;
        }
        return result;
    }

    static final AssetLoadResult loadConfigAsset(
            ConfigSelector.N3KConfig config, AssetAccess assetAccess) {
        byte[] configAsset = null;
        String assetName = config.getAssetName();
        // With no asset name configured, no lookup and no warning happen, and the asset stays
        // null.
        if (assetName != null) {
            configAsset = assetAccess.data(assetName);
            if (configAsset == null) {
                Log.warn("News3000 config asset '" + assetName + "' not found in asset pack, "
                        + appConfigFallback(config));
            }
        }
        return new AssetLoadResult(config, configAsset);
    }

    static final AssetProcessingResult processAsset(AssetLoadResult r) {
        ConfigSelector.N3KConfig config = r.getConfig();
        byte[] asset = r.getAsset();
        if (asset == null) {
            Log.debug("No asset found to process, returning null spec");
            return new AssetProcessingResult(config, null);
        }

        // The reader decodes with the platform default charset.
        InputStream in = new ByteArrayInputStream(asset);
        InputStreamReader reader = new InputStreamReader(in);
        GsonBuilder builder = new GsonBuilder();
        // Adapters must be registered before create(), because the built Gson does not see later
        // registrations. A new Gson is built on each call.
        GsonSetupKt.registerTypeAdapters(builder);
        Gson gson = builder.create();
        try {
            // Gson yields null for an empty document, which is why the null branch exists.
            LayoutSpecification spec = gson.fromJson(reader, LayoutSpecification.class);
            if (spec != null) {
                Log.debug("Using N3K config found in asset");
                return new AssetProcessingResult(config, spec);
            } else {
                Log.warn("Got null object from parsing News3000 config asset, "
                        + appConfigFallback(config));
                return new AssetProcessingResult(config, null);
            }
        } catch (Exception ex) {
            Log.warn("Exception parsing News3000 asset, "
                    + appConfigFallback(config) + ": " + ex);
            return new AssetProcessingResult(config, null);
        }
    }
}
