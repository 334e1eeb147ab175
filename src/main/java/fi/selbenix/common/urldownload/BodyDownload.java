package fi.selbenix.common.urldownload;

import fi.selbenix.common.Log;
import fi.selbenix.okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class BodyDownload {

    private static final int BUFFER_SIZE = 1024 * 8;

    /**
     * Writes the body to the destination file if one is set, and otherwise into memory. Returns
     * false on failure, and the body is closed on every path.
     */
    public static boolean downloadBody(URLDownload urlDownload, ResponseBody responseBody) throws IOException {
        File destinationFile = urlDownload.getDestinationFile();
        if (destinationFile != null)
            return downloadToFile(urlDownload, responseBody, destinationFile);
        else
            return downloadToMemory(urlDownload, responseBody);
    }

    private static boolean downloadToFile(final URLDownload urlDownload, final ResponseBody responseBody, final File destinationFile) throws IOException {
        final File parentDir = destinationFile.getParentFile();

        if ((parentDir != null) && (!parentDir.exists())) {
            if (!parentDir.mkdirs()) {
                Log.error("Couldn't create parent directory for file at " + parentDir);
                responseBody.close();
                return false;
            }
        }

        // When resume is allowed the file is opened for appending, so new bytes follow the part
        // already on disk.
        final boolean enableRange = urlDownload.canTryResume();
        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(destinationFile, enableRange);

            // Getting a Range download doesn't actually mean that we'd get a partial content so if we continue writing to a file
            // that already exists, we might have old data at the beginning or at the end of the file.
            // So handle that correctly by truncating the file if the status code says that we maybe didn't get a partial content (206).
            if (!enableRange || urlDownload.getHttpStatusCode() != HttpURLConnection.HTTP_PARTIAL) {
                fileOutputStream.getChannel().truncate(0);
            }
        } catch (IOException e) {
            // The stream is closed here because performDownload, which normally closes it, is
            // never reached on this path.
            Log.error(e);
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            responseBody.close();
            return false;
        }

        return performDownload(urlDownload, responseBody, fileOutputStream);
    }

    private static boolean downloadToMemory(final URLDownload urlDownload, final ResponseBody responseBody) {
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (performDownload(urlDownload, responseBody, outputStream)) {
            urlDownload.setDownloadedBytes(outputStream.toByteArray());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Copies the body in 8 KiB chunks. Cancellation stops the copy and returns true with only the
     * bytes read so far written.
     */
    private static boolean performDownload(final URLDownload urlDownload, final ResponseBody responseBody, final OutputStream outputStream) {
        final InputStream inputStream = responseBody.byteStream();
        final byte[] buffer = new byte[BUFFER_SIZE];
        // A fully read body only counts as downloaded if the streams were closed without errors
        boolean closedCleanly = false;

        try {
            for (;;) {
                int count = inputStream.read(buffer);
                // -1 marks the end of the body. An empty body writes nothing and still succeeds if
                // closing works.
                if (count == -1) break;

                if (urlDownload.isCanceled()) {
                    return true;
                }

                outputStream.write(buffer, 0, count);
            }
        } catch (Exception e) {
            Log.error("Failed to download " + urlDownload.getURL(), e);
            return false;
        } finally {
            try {
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                closedCleanly = true;
            } catch (IOException ex) {
                Log.error(ex);
            }
            // Kept outside the inner try so the body is released even when closing the streams
            // throws.
            responseBody.close();
        }

        return closedCleanly;
    }

}
