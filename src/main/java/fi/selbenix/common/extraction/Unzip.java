/*
 * Adapts java.util.zip reading to the Extractor contract: the caller's stream is buffered and
 * wrapped in a ZipInputStream. Each zip entry is exposed through a thin wrapper over its name,
 * directory flag and size.
 */
package fi.selbenix.common.extraction;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip extends Extractor {

    @Override
    public CompressedInputStream getCompressedStream(InputStream compressedInputStream) {
        return new UnzipCompressedInputStream(compressedInputStream);
    }

    public class UnzipCompressedInputStream extends CompressedInputStream {

        private ZipInputStream mZipInputStream;

        public UnzipCompressedInputStream(InputStream compressedInputStream) {
            super(compressedInputStream);
            // Closing the zip reader also closes the buffer and the caller's stream beneath it.
            mZipInputStream = new ZipInputStream(new BufferedInputStream(compressedInputStream));
        }

        @Override
        public void close() throws IOException {
            mZipInputStream.close();
        }

        @Override
        public CompressedEntry getNextEntry() throws IOException {
            // ZipInputStream.getNextEntry closes the previous entry and skips any data left unread
            // in it, which is how skipped files are passed over.
            ZipEntry zipEntry = mZipInputStream.getNextEntry();
            return zipEntry == null ? null : new UnzipCompressedEntry(zipEntry);
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            // Returns -1 at the end of the current entry.
            return mZipInputStream.read(buffer, byteOffset, byteCount);
        }
    }

    public class UnzipCompressedEntry extends CompressedEntry {
        private ZipEntry mZipEntry;

        private UnzipCompressedEntry(ZipEntry zipEntry) {
            mZipEntry = zipEntry;
        }

        @Override
        public String getRelativePath() {
            return mZipEntry.getName();
        }

        @Override
        public boolean isDirectory() {
            // ZipEntry treats a name ending in '/' as a directory.
            return mZipEntry.isDirectory();
        }

        @Override
        public long getSize() {
            // Can be -1 when the size is not stored before the data, as with streamed entries, and
            // the listener then receives -1.
            return mZipEntry.getSize();
        }
    }
}
