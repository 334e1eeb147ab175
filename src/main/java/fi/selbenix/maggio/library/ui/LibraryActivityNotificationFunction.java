/*
 * Kotlin one-argument callback that passes the given catalog entry to the captured activity's
 * showIssue and returns null as the Unit result.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class LibraryActivityNotificationFunction
        implements Function1<CatalogEntry, Unit> {
    public final LibraryActivity activity;

    @Override
    public final Unit invoke(CatalogEntry entry) {
        activity.showIssue(entry);
        return null;
    }

    public LibraryActivityNotificationFunction(LibraryActivity activity) {
        this.activity = activity;
    }
}
