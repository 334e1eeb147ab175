/*
 * Enum singleton holding one process-wide LibrarySync; each configure call replaces it, and
 * configureLibrary calls it again when the issues directory changes.
 */
package fi.selbenix.editions.internal.service;

public enum LibrarySyncHolder {
    INSTANCE;

    private LibrarySync mLibrarySync;

    public void configure(LibrarySync librarySync) {
        mLibrarySync = librarySync;
    }

    /**
     * Throws until configured.
     */
    public LibrarySync librarySync() {
        if (mLibrarySync == null) {
            throw new IllegalStateException("Instance has not been configured");
        }
        return mLibrarySync;
    }
}
