/*
 * Adapts Commons Compress tar reading to the Extractor contract: getCompressedStream wraps the
 * caller's stream in a TarArchiveInputStream. Each tar entry is exposed through a thin wrapper
 * that gives its name, directory flag and size. No gzip or other decompression is applied before
 * the tar reader, so the input must be a plain tar stream.
 */
package fi.selbenix.common.extraction;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class Untar extends Extractor {

    @Override
    public CompressedInputStream getCompressedStream(InputStream compressedInputStream) {
        return new UntarCompressedInputStream(compressedInputStream);
    }

    public class UntarCompressedInputStream extends CompressedInputStream {

        private TarArchiveInputStream mTarInputStream;

        public UntarCompressedInputStream(InputStream compressedInputStream) {
            super(compressedInputStream);
            // The tar reader reads straight from the caller's stream, and closing it closes that
            // stream as well.
            mTarInputStream = new TarArchiveInputStream(compressedInputStream);
        }

        @Override
        public void close() throws IOException {
            mTarInputStream.close();
        }

        @Override
        public CompressedEntry getNextEntry() throws IOException {
            TarArchiveEntry tarArchiveEntry = mTarInputStream.getNextEntry();
            // A null entry marks the end of the archive and ends the extraction.
            return tarArchiveEntry == null ? null : new UntarCompressedEntry(tarArchiveEntry);
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            // Returns -1 at the end of the current entry rather than of the archive, which is what
            // Extractor's copy loop expects.
            return mTarInputStream.read(buffer, byteOffset, byteCount);
        }
    }

    public class UntarCompressedEntry extends CompressedEntry {
        private TarArchiveEntry mTarEntry;

        private UntarCompressedEntry(TarArchiveEntry tarEntry) {
            mTarEntry = tarEntry;
        }

        @Override
        public String getRelativePath() {
            // Tar names use '/' separators, so getFileName splits them correctly only where that
            // is the platform separator.
            return mTarEntry.getName();
        }

        @Override
        public boolean isDirectory() {
            return mTarEntry.isDirectory();
        }

        @Override
        public long getSize() {
            return mTarEntry.getSize();
        }
    }
}
