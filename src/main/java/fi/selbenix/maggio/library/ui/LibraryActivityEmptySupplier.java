/*
 * Stateless Kotlin String supplier whose every call returns null; INSTANCE lets all users share
 * one object.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.jvm.functions.Function0;

public final class LibraryActivityEmptySupplier implements Function0<String> {
    public static final LibraryActivityEmptySupplier INSTANCE = new LibraryActivityEmptySupplier();

    @Override
    public final String invoke() {
        return null;
    }

    public LibraryActivityEmptySupplier() {
    }
}
