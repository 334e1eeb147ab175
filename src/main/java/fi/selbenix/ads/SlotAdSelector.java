package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.ISlotAdSelector;
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore;
import fi.selbenix.common.Log;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Runs the downloaded ad selector script (Rhino, interpreted). The script defines the global
 * functions getAd(slot), getAdList(), getState(), setState(state), enableAd(id),
 * adDidDisplay(id, slot) and adDidNotDisplay(id, slot); objects pass between Java and the script
 * as JSON text. The global persisted parameters are open to it as globalParameters.get(key) and
 * globalParameters.set(key, value).
 */
public class SlotAdSelector implements ISlotAdSelector {

    /** What the script sees as globalParameters. */
    public static class GlobalParameters {
        private final ReadWriteKeyValueStore mStore;

        GlobalParameters(ReadWriteKeyValueStore store) {
            mStore = store;
        }

        public String get(String key) {
            return mStore == null ? null : mStore.get(key);
        }

        public void set(String key, String value) {
            if (mStore != null) {
                mStore.set(key, value);
            }
        }
    }

    private ScriptableObject mScope;

    /**
     * Throws when the script does not run or defines no getAd function.
     */
    public SlotAdSelector(String adSelectorJs, ReadWriteKeyValueStore globalParameters) {
        Context context = enter();
        try {
            ScriptableObject scope = context.initSafeStandardObjects();
            ScriptableObject.putProperty(scope, "globalParameters", Context.javaToJS(new GlobalParameters(globalParameters), scope));
            context.evaluateString(scope, adSelectorJs, "adselector.js", 1, null);
            if (!(ScriptableObject.getProperty(scope, "getAd") instanceof Function)) {
                throw new IllegalArgumentException("Ad selector defines no getAd()");
            }
            mScope = scope;
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context context = Context.enter();
        // Interpreted mode: no bytecode generation, which Android cannot load.
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(Context.VERSION_ES6);
        return context;
    }

    /**
     * Calls a global function of the script; returns its result as JSON text, or null for
     * null/undefined, a missing function or a script error.
     */
    private String call(String name, Object... args) {
        if (mScope == null) {
            return null;
        }
        Context context = enter();
        try {
            Object function = ScriptableObject.getProperty(mScope, name);
            if (!(function instanceof Function)) {
                return null;
            }
            Object result = ((Function) function).call(context, mScope, mScope, args);
            if (result == null || result instanceof Undefined) {
                return null;
            }
            if (result instanceof CharSequence) {
                return result.toString();
            }
            Object json = NativeJSON.stringify(context, mScope, result, null, null);
            return json instanceof CharSequence ? json.toString() : null;
        } catch (RuntimeException e) {
            Log.error("Ad selector " + name + "() failed: " + e);
            return null;
        } finally {
            Context.exit();
        }
    }

    private Object parse(String json) {
        Context context = enter();
        try {
            return NativeJSON.parse(context, mScope, json, (cx, scope, thisObj, args) -> args[1]);
        } finally {
            Context.exit();
        }
    }

    @Override
    public String getAd(String slot) {
        return call("getAd", slot);
    }

    @Override
    public String getAdList() {
        return call("getAdList");
    }

    @Override
    public String getState() {
        return call("getState");
    }

    @Override
    public void setState(String state) {
        if (mScope == null) {
            return;
        }
        Object parsed;
        try {
            parsed = parse(state);
        } catch (RuntimeException e) {
            Log.error("Stored selector state is not JSON: " + e);
            return;
        }
        call("setState", parsed);
    }

    @Override
    public void enableAd(String identifier) {
        call("enableAd", identifier);
    }

    @Override
    public void adDidDisplay(String identifier, String slot) {
        call("adDidDisplay", identifier, slot);
    }

    @Override
    public void adDidNotDisplay(String identifier, String slot) {
        call("adDidNotDisplay", identifier, slot);
    }

    @Override
    public void release() {
        mScope = null;
    }
}
