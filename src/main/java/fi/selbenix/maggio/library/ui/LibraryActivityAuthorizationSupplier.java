/*
 * Kotlin supplier that asks Librarian for the captured activity's authorization identifier on
 * every call; nothing is cached here.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.Librarian;

import kotlin.jvm.functions.Function0;

public final class LibraryActivityAuthorizationSupplier
        implements Function0<String> {
    public final LibraryActivity activity;

    @Override
    public final String invoke() {
        return Librarian.getAuthorizationIdentifier(activity);
    }

    public LibraryActivityAuthorizationSupplier(LibraryActivity activity) {
        this.activity = activity;
    }
}
