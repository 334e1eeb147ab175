/*
 * Kotlin supplier that hands back the captured LibraryActivity with its concrete type, unlike the
 * supplier typed as plain Activity.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.jvm.functions.Function0;

public final class LibraryActivityOwnerSupplier implements Function0<LibraryActivity> {
    public final LibraryActivity activity;

    @Override
    public final LibraryActivity invoke() {
        return activity;
    }

    public LibraryActivityOwnerSupplier(LibraryActivity activity) {
        this.activity = activity;
    }
}
