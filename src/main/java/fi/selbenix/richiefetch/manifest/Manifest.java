/*
 * Holds the list of file entries that one parsed manifest describes, kept as given.
 */
package fi.selbenix.richiefetch.manifest;

import java.util.List;

public class Manifest {
    public Manifest(List<ManifestFile> files) {
        mFiles = files;
    }

    public List<ManifestFile> getFiles() {
        return mFiles;
    }

    private final List<ManifestFile> mFiles;
}
