package fi.selbenix.maggio.library.ui;

import androidx.annotation.Nullable;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

/**
 * Asks the host activity (LibraryActivity) to sign the user in, optionally for an issue that is
 * opened afterwards.
 */
public interface SignInCallbacks {
    void showLogin();

    void onSignIn(@Nullable CatalogEntry catalogEntry);
}
