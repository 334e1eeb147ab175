package fi.selbenix.maggio.library.ui;

import android.view.View;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

/**
 * Told when an issue cell is tapped; the host activity (LibraryActivity) implements it.
 */
public interface IssueCallbacks {
    void onIssueSelected(CatalogEntry issue, View view, int positionInTab);
}
