/*
 * Stateless no-op Kotlin callback that returns null. The plain show-product consumer hands it to
 * showProduct when no follow-up is needed.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LibraryActivityNullSupplier implements Function0<Unit> {
    public static final LibraryActivityNullSupplier INSTANCE = new LibraryActivityNullSupplier();

    @Override
    public final Unit invoke() {
        return null;
    }

    public LibraryActivityNullSupplier() {
    }
}
