package fi.selbenix.maggio.library.loader;

import androidx.annotation.NonNull;

import java.util.List;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

/**
 * Loads a list of issues and hands it to its listener on the main thread.
 */
public interface IssueLoader {
    interface IssueLoaderListener {
        void onIssuesLoaded(@NonNull IssueLoader loader, @NonNull List<CatalogEntry> issues);
    }
}
