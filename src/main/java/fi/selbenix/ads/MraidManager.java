/*
 * Downloads the MRAID script for the current SDK version into a temporary file next to the stored
 * one. On the executor, it renames that file over the stored one if the download succeeded with
 * status 200. refresh starts at most one download at a time, and mRefreshing stays set until the
 * file work on the executor is done.
 */
package fi.selbenix.ads;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Log;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

/**
 * Keeps the MRAID script (mraid/<sdk version>/mraid.js on the appdata server) up to date on disk.
 * The new file replaces the old one only once it has downloaded whole.
 */
public class MraidManager {
    private final String mBaseUrl;
    private final String mSdkVersion;
    private final File mBaseDir;
    private final Executor mExecutor;
    private final IAppdataNetworking mNetworking;
    private final MraidFiles mMraidFiles;
    /**
     * Volatile because refresh reads it on the main thread while the executor thread clears it.
     */
    private volatile boolean mRefreshing;

    public MraidManager(String baseUrl, String sdkVersion, File baseDir, Executor executor, IAppdataNetworking networking, MraidFiles mraidFiles) {
        mBaseUrl = baseUrl;
        mSdkVersion = sdkVersion;
        mBaseDir = baseDir;
        mExecutor = executor;
        mNetworking = networking;
        mMraidFiles = mraidFiles;
    }

    /**
     * Main thread.
     */
    public void refresh() {
        if (mRefreshing) {
            return;
        }
        URL url = URLDownload.getUrlFromString(mBaseUrl + "mraid/" + mSdkVersion + "/mraid.js");
        // A URL that cannot be built starts nothing and leaves mRefreshing false.
        if (url == null) {
            return;
        }
        mRefreshing = true;
        final File target = mMraidFiles.getMraidFile();
        // E.g. a target file named "X.js" downloads to "X.js.download" in the base dir.
        final File temp = new File(mBaseDir, target.getName() + ".download");
        URLDownload download = mNetworking.getUrlDownloadFactory().downloadToFile(url, temp);
        // A partial file left by an earlier attempt is not resumed; the download starts over.
        download.setCanTryResume(false);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception e) {
                final boolean ok = success && download.getHttpStatusCode() == 200;
                mExecutor.execute(() -> {
                    if (ok && temp.renameTo(target)) {
                        Log.debug("MRAID updated.");
                    } else {
                        Log.warn("MRAID download failed: " + download.getHttpStatusCode());
                        // On failure the stored script stays as it was, and the partial temp file
                        // is removed.
                        if (temp.exists() && !temp.delete()) {
                            Log.warn("Could not delete " + temp);
                        }
                    }
                    mRefreshing = false;
                });
            }
        });
        mNetworking.queueDownload(download);
    }
}
