/*
 * Stand-in for com.squareup.duktape.Duktape (duktape-android's engine is native Android code that
 * cannot run on the JVM): the members the app calls, evaluating scripts with Rhino. Results come
 * back as Java values: strings, numbers (Double), booleans, or null for null/undefined.
 */
package com.squareup.duktape;

import java.io.Closeable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

public final class Duktape implements Closeable {
    private Context context;
    private final Scriptable scope;

    private Duktape() {
        context = Context.enter();
        context.setOptimizationLevel(-1);
        context.setLanguageVersion(Context.VERSION_ES6);
        scope = context.initStandardObjects();
        Context.exit();
    }

    public static Duktape create() {
        return new Duktape();
    }

    public synchronized Object evaluate(String script) {
        if (context == null) {
            throw new IllegalStateException("evaluate after close");
        }
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            Object result = cx.evaluateString(scope, script, "?", 1, null);
            if (result == null || result instanceof Undefined) {
                return null;
            }
            if (result instanceof CharSequence || result instanceof Number || result instanceof Boolean) {
                return result instanceof CharSequence ? result.toString() : result;
            }
            return Context.toString(result);
        } catch (RhinoException e) {
            throw new DuktapeException(e.details());
        } finally {
            Context.exit();
        }
    }

    @Override
    public synchronized void close() {
        context = null;
    }

    public static final class DuktapeException extends RuntimeException {
        public DuktapeException(String message) {
            super(message);
        }
    }
}
