/*
 * Kotlin supplier that returns the LibraryActivity it was built with, typed as a plain Activity;
 * every call yields that same instance.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;

import kotlin.jvm.functions.Function0;

public final class LibraryActivityActivitySupplier implements Function0<Activity> {
    public final LibraryActivity activity;

    @Override
    public final Activity invoke() {
        return activity;
    }

    public LibraryActivityActivitySupplier(LibraryActivity activity) {
        this.activity = activity;
    }
}
