/*
 * Kotlin two-argument callback that reduces the selected catalog entry to its GUID and forwards
 * it, with the bookmark issue number, to onBookmarkSelected; the entry must not be null.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class LibraryActivityBookmarkFunction
  implements Function2<CatalogEntry, Integer, Unit> {
    public final LibraryActivity activity;

    @Override
    public final Unit invoke(CatalogEntry entry, Integer bookmarkIssue) {
        activity.onBookmarkSelected(entry.getGuid(), bookmarkIssue);
        return null;
    }

    public LibraryActivityBookmarkFunction(LibraryActivity activity) {
        this.activity = activity;
    }
}
