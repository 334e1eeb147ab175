/*
 * Implements DataStore over one fixed file: reads and writes go through Helpers, and write returns
 * whatever saveBytesToDisk reports.
 */
package fi.selbenix.common.files;

import fi.selbenix.common.Helpers;

import java.io.File;

public class AtomicFileDataStore implements DataStore {

    private final File mFile;

    public AtomicFileDataStore(File file) {
        mFile = file;
    }

    @Override
    public byte[] read() {
        return Helpers.loadBytesFromDisk(mFile);
    }

    @Override
    public boolean write(byte[] bytes) {
        return Helpers.saveBytesToDisk(mFile, bytes);
    }

}
