/*
 * Deferred call that captures an activity, a catalog entry and a position, and runs
 * showProductAtPosition with them when invoked. ShowProductWithPositionConsumer passes it to
 * showProduct as the follow-up callback.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LibraryActivityPositionFunction implements Function0<Unit> {
    public final LibraryActivity activity;
    public final CatalogEntry entry;
    public final int position;

    @Override
    public final Unit invoke() {
        activity.showProductAtPosition(entry, position);
        return null;
    }

    public LibraryActivityPositionFunction(LibraryActivity activity, CatalogEntry entry, int position) {
        this.activity = activity;
        this.entry = entry;
        this.position = position;
    }
}
