/*
 * Unpacks an archive stream entry by entry and hands each directory and file to a FileReceiver; a
 * subclass supplies the archive format through getCompressedStream. extract tells the optional
 * Listener that work has started, then runs extractInternal, then reports the result; the listener
 * can also veto single files and is told of each file written. The default receiver writes each
 * file to a temp file beside its target and renames it once complete, and it refuses paths that
 * resolve outside the destination. The first receiver failure or IOException stops the whole
 * extraction and makes it return false.
 */
package fi.selbenix.common.extraction;

import static fi.selbenix.common.Assertions.assertTrue;

import fi.selbenix.common.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class Extractor {
    /**
     * Shared size for the read buffer made for each file entry and for the output stream buffer.
     */
    private static final int BUFFER_MAX = 8 * 1024;		// 8 kB

    /**
     * Optional; while null, no callbacks are made and every file entry is extracted.
     */
    private Listener mListener;

    //
    // Public methods
    //

    public boolean extract(File compressedFile, File destinationDir) {
        InputStream compressedInputStream;
        try {
            // If the file cannot be opened, false is returned before the listener hears onStart or
            // onComplete.
            compressedInputStream = new FileInputStream(compressedFile);
        } catch (IOException e) {
            Log.error(e);
            return false;
        }
        return extract(compressedInputStream, destinationDir);
    }

    public boolean extract(final InputStream compressedInputStream, final File destinationDir) {
        // extractInternal closes this stream directly when preparation fails, and otherwise closes
        // the format wrapper built around it.
        return extract(compressedInputStream, new FileSystemFileReceiver(destinationDir));
    }

    public boolean extract(InputStream compressedInputStream, FileReceiver fileReceiver) {
        // onStart and onComplete bracket the run, and onComplete receives the same flag this
        // method returns.
        notifyListenerOnStart();
        boolean success = extractInternal(compressedInputStream, fileReceiver);
        notifyListenerOnComplete(this, success);
        return success;
    }

    //
    // Public Listener class
    //

    public static abstract class Listener {
        public void onStart() {}
        public void onExtractedFile(String relativeFilePath) {}
        /**
         * Asked only for file entries, before any of their data is read; returning false skips
         * that entry without failing the run. Directory entries are never offered here.
         */
        public boolean shouldExtractFile(String relativeFilePath, long originalSize) { return true; }
        /**
         * Also called after a failed run, with success false.
         */
        public void onComplete(Extractor extractor, boolean success) {}
    }

    /**
     * Replaces any earlier listener; null turns callbacks off.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    //
    // CompressedInputStream and CompressedEntry base classes, need to implement this to Extract something
    //

    public static abstract class CompressedInputStream implements Closeable {
        /**
         * The argument is ignored here; each subclass wraps the stream itself.
         */
        public CompressedInputStream(InputStream compressedInputStream) {
            // Do nothing
        }

        @Override
        public abstract void close() throws IOException;

        /**
         * Returns null once the archive has no more entries, which ends the extraction with
         * success.
         */
        public abstract CompressedEntry getNextEntry() throws IOException;

        // Fills buffer with data and returns the number of bytes read, or -1 at end of current entry in the stream. Buffer.length should be no larger than BUFFER_MAX.
        public abstract int read(byte[] buffer, int byteOffset, int byteCount) throws IOException;
    }

    /**
     * getRelativePath serves both as the receiver path and as the name in listener callbacks.
     */
    public static abstract class CompressedEntry {
        public abstract String getRelativePath();
        public abstract boolean isDirectory();
        public abstract long getSize();

        /**
         * Returns the text after the last platform separator: with '/' as separator, "docs/a.txt"
         * gives "a.txt", and a path with no separator is returned whole.
         */
        public String getFileName() {
            String relativePath = getRelativePath();
            int slashLocation = relativePath.lastIndexOf(File.separatorChar);
            if (slashLocation != -1) {
                return relativePath.substring(slashLocation + 1);
            }
            else {
                return relativePath;
            }
        }
    }

    //
    // FileReceiver interface and its default file system implementation
    //

    public interface FileReceiver {
        /**
         * Called once before any entry. For each file the calls come as beginReceivingFile, then
         * zero or more takeEphemeralFileData, then endReceivingFile, and any false return ends the
         * extraction.
         */
        boolean prepareReceiving();
        boolean foundDirectory(String relativePath);
        boolean beginReceivingFile(String relativePath);
        /**
         * The buffer is overwritten by the next read, so the bytes must be used or copied before
         * returning.
         */
        boolean takeEphemeralFileData(byte[] buffer, int byteOffset, int byteCount);
        boolean endReceivingFile();
    }

    /**
     * Writes entries under one base directory. The three mutable fields describe the file in
     * progress: beginReceivingFile sets them, and endReceivingFile or discardPartialFile clears
     * them.
     */
    public static class FileSystemFileReceiver implements FileReceiver {

        public final File mDestinationBaseDir;

        public File mTempFile = null;
        public File mDestinationFile = null;
        /**
         * Buffered with BUFFER_MAX bytes, so data reaches the temp file only as the buffer fills
         * or when it is closed.
         */
        public BufferedOutputStream mFileOutputStream = null;

        public FileSystemFileReceiver(File destinationBaseDir) {
            mDestinationBaseDir = destinationBaseDir;
        }

        @Override
        public boolean prepareReceiving() {
            // Check the base destination directory
            if (mDestinationBaseDir.exists() && mDestinationBaseDir.isFile()) {
                Log.error("Cannot extract to destination - path exists and is a file: " + mDestinationBaseDir);
                return false;
            }
            else if (!mDestinationBaseDir.exists() && !mDestinationBaseDir.mkdirs()) {
                Log.error("Couldn't create destination directory at " + mDestinationBaseDir);
                return false;
            } else {
                Log.debug("Extracting to " + mDestinationBaseDir);
                return true;
            }
        }

        @Override
        public boolean foundDirectory(String relativePath) {
            // Directories are expected only between files, never while a file is open.
            assertTrue(mTempFile == null);
            assertTrue(mDestinationFile == null);
            assertTrue(mFileOutputStream == null);
            File destinationDir = new File(mDestinationBaseDir, relativePath);
            // Canonical paths resolve names such as "../x", so such an entry fails the whole
            // extraction instead of being created outside.
            if (!isInsideBaseDir(destinationDir)) {
                return failureHandler("Entry is outside the destination directory: " + relativePath);
            }
            // Succeeds when the path already exists or mkdirs creates it; otherwise the failure is
            // logged and false is returned.
            return destinationDir.exists() || destinationDir.mkdirs() || failureHandler("Couldn't create destination directory for file: " + destinationDir);
        }

        @Override
        public boolean beginReceivingFile(String relativePath) {
            assertTrue(mTempFile == null);
            assertTrue(mDestinationFile == null);
            assertTrue(mFileOutputStream == null);

            mDestinationFile = new File(mDestinationBaseDir, relativePath);
            // The same containment check as for directories, applied before any parent directory
            // is created.
            if (!isInsideBaseDir(mDestinationFile)) {
                return failureHandler("Entry is outside the destination directory: " + relativePath);
            }
            File destinationDir = mDestinationFile.getParentFile();
            if (!createDirectoriesIfNeeded(destinationDir)) {
                return failureHandler("Could not create directory: " + destinationDir.getAbsolutePath());
            }
            try {
                // Write into a temp file with the default .tmp suffix first
                mTempFile = File.createTempFile(mDestinationFile.getName() + "-", null, destinationDir);
                mFileOutputStream = new BufferedOutputStream(new FileOutputStream(mTempFile), BUFFER_MAX);
            } catch (IOException e) {
                Log.error("Couldn't create temp file", e);
                // The exception is already logged, so failureHandler only supplies the false
                // result.
                return failureHandler(null);
            }
            return true;
        }

        @Override
        public boolean takeEphemeralFileData(byte[] buffer, int byteOffset, int byteCount) {
            // Fails the assertion unless a successful beginReceivingFile came first.
            assertTrue(mFileOutputStream != null);
            try {
                mFileOutputStream.write(buffer, byteOffset, byteCount);
            } catch (IOException e) {
                Log.error("Couldn't create write data to file", e);
                return failureHandler(null);
            }
            return true;
        }

        @Override
        public boolean endReceivingFile() {
            // Closing flushes the buffered bytes before the rename. A close error discards the
            // temp file and ends the extraction.
            assertTrue(mFileOutputStream != null);
            assertTrue(mDestinationFile != null);

            // Close outputStream
            try {
                mFileOutputStream.close();
            } catch (IOException e) {
                Log.error("Couldn't close file", e);
                discardPartialFile(this);
                return failureHandler(null);
            }

            // Remove any pre-existing file
            mDestinationFile.delete();

            // Take copies before the fields are cleared
            File tempFile = mTempFile;
            File destinationFile = mDestinationFile;

            // The fields are cleared before renaming, so the receiver is back in its idle state
            // whatever the rename returns.
            mTempFile = null;
            mDestinationFile = null;
            mFileOutputStream = null;

            // Rename tmp file to target name
            if (tempFile != null && !tempFile.renameTo(destinationFile)) {
                Log.error(String.format("failed to rename %s -> %s, exiting extractInternal", tempFile, destinationFile));
                return failureHandler(null);
            }
            return true;
        }

        //
        // Private stuff
        //

        @SuppressWarnings("SameReturnValue")
        private boolean failureHandler(String errorMessage) {
            // Returns false in every case, so callers can write "return failureHandler(...)"; a
            // null message skips logging when the error was already logged.
            if (errorMessage != null) {
                Log.error(errorMessage);
            }
            return false;
        }

        // Rejects entry paths that resolve outside the destination directory
        private boolean isInsideBaseDir(File file) {
            try {
                String basePath = mDestinationBaseDir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Appending the separator stops a sibling such as /data/out2 from matching a base
                // of /data/out. A path that cannot be resolved counts as outside.
                return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        private static boolean createDirectoriesIfNeeded(File destinationDir) {
            // True when the directory exists or all its missing parents were created.
            return destinationDir.exists() || destinationDir.mkdirs();
        }
    }

    //
    // Implementation of Extractor interface, extractor specific subclass should extend these and overwrite getCompressedStream method
    //

    public abstract CompressedInputStream getCompressedStream(InputStream compressedInputStream);

    //
    // Private Methods
    //

    private boolean extractInternal(InputStream compressedInputStream, FileReceiver fileReceiver) {
        // No wrapper exists yet at this point, so the raw stream is closed here.
        if (!fileReceiver.prepareReceiving()) {
            IOUtils.closeQuietly(compressedInputStream);
            return false;
        }

        boolean success;
        // From here on, the finally block closes the wrapper on every exit from the loop.
        CompressedInputStream compressedStream = getCompressedStream(compressedInputStream);
        try {
            while (true) {
                CompressedEntry entry = compressedStream.getNextEntry();
                if (entry != null) {
                  String filePath = entry.getRelativePath();

                  // Directory entries go straight to the receiver without asking the listener.
                  if (entry.isDirectory()) {
                      // Terminate the extraction on directory receive failure
                      if (!fileReceiver.foundDirectory(filePath)) {
                          success = false;
                          break;
                      }
                  }
                  else {
                      // A skipped entry's data is never read; the loop relies on getNextEntry to
                      // move past it.
                      if (!shouldExtractFileEntry(entry)) {
                          Log.debug("Skipping file '" + entry.getRelativePath() + "'.");
                          continue;
                      }

                      Log.debug("Extracting file '" + entry.getRelativePath() + "'.");

                      // Initialize the receiver
                      if (!fileReceiver.beginReceivingFile(filePath)) {
                          success = false;
                          break;
                      }

                      // Handle reading half
                      boolean readSuccess = true;
                      // A new buffer for each file; the receiver must use the bytes before the
                      // next read overwrites them.
                      byte[] buffer = new byte[BUFFER_MAX];
                      while (true) {
                          // Only -1 ends the copy loop; a read of 0 bytes is passed on and the
                          // loop reads again.
                          final int n = compressedStream.read(buffer, 0, buffer.length);
                          if (n == -1) {
                              // Reached end of file
                              break;
                          }

                          boolean writeSuccess = fileReceiver.takeEphemeralFileData(buffer, 0, n);
                          if (!writeSuccess) {
                              readSuccess = false;
                              break;
                          }

                          // All going well, continue
                          readSuccess = true;
                      }

                      // Only a failed write gets here. For the file system receiver, the temp file
                      // is closed and deleted so no half-written output remains.
                      if (!readSuccess) {
                          // Terminate the extraction on error
                          discardPartialFile(fileReceiver);
                          success = false;
                          break;
                      }

                      // Finalize the receiver
                      if (!fileReceiver.endReceivingFile()) {
                          success = false;
                          break;
                      }

                      // Reported only after the file has been renamed into place.
                      notifyListenerOnExtractedFile(filePath);
                  }
                } else {
                    // A null entry is the only way the loop ends with success.
                    Log.verbose("no more entries in stream");
                    // End of stream reached
                    success = true;
                    break;
                }
            }
        } catch (IOException e) {
            // An IOException while reading entries or data ends up here, and any temp file in
            // progress is removed.
            Log.error("Extract failed: " + e.getMessage(), e);
            discardPartialFile(fileReceiver);
            success = false;
        } finally {
            // Errors on close are ignored, so the result is whatever the loop decided.
            IOUtils.closeQuietly(compressedStream);
        }
        return success;
    }

    private boolean shouldExtractFileEntry(CompressedEntry entry) {
        return mListener == null || mListener.shouldExtractFile(entry.getRelativePath(), entry.getSize());
    }

    /**
     * Cleans up only FileSystemFileReceiver state; other receivers get no notice of the abandoned
     * file. It also works when no file is open, since closeQuietly ignores null and the temp file
     * is checked before deletion.
     */
    private static void discardPartialFile(FileReceiver fileReceiver) {
        if (fileReceiver instanceof FileSystemFileReceiver) {
            FileSystemFileReceiver receiver = (FileSystemFileReceiver) fileReceiver;
            IOUtils.closeQuietly(receiver.mFileOutputStream);
            if (receiver.mTempFile != null) {
                receiver.mTempFile.delete();
            }
            receiver.mTempFile = null;
            receiver.mDestinationFile = null;
            receiver.mFileOutputStream = null;
        }
    }

    private void notifyListenerOnStart() {
        if (mListener != null) {
            mListener.onStart();
        }
    }

    private void notifyListenerOnExtractedFile(String relativeFilePath) {
        if (mListener != null) {
            mListener.onExtractedFile(relativeFilePath);
        }
    }

    private void notifyListenerOnComplete(Extractor extractor, boolean success) {
        if (mListener != null) {
            mListener.onComplete(extractor, success);
        }
    }
}
