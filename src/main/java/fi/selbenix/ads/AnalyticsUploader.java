/*
 * start builds the store on the background executor, gives it to every non-null plugin, and then
 * publishes it in a volatile field. resume, pause and invalidate drive a main-thread Handler loop.
 * Each upload goes to the background executor so the plugins can move their rows, then to the main
 * executor to fetch a batch, and then send POSTs the batch and deletes it up to its highest event
 * number on a 2xx answer. mUploading stops uploads from overlapping, and after invalidate no
 * upload or resume runs again.
 */
package fi.selbenix.ads;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Log;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/**
 * Keeps analytics events in the SQLite event store and uploads them to the analytics server in
 * batches while the app is in the foreground. A batch is deleted from the store only after the
 * server took it. The store is made on the background executor, so every task queued there later
 * sees it.
 */
public class AnalyticsUploader implements IAnalyticsLogger {
    /** Upload interval while resumed. */
    static final long UPLOAD_INTERVAL_MS = 60 * 1000;
    /** AnalyticsEventStore hands out at most this many events per batch. */
    private static final int BATCH_SIZE = 500;

    private final String mApplicationIdentifier;
    private final AnalyticsUserTokenDownloader mTokenDownloader;
    private final Executor mMainExecutor;
    private final Executor mBackgroundExecutor;
    private final String mUploadUrl;
    private final IAppdataNetworking mNetworking;
    private final EventStorePlugin[] mPlugins;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept, so removeCallbacks can find and cancel the one that was
     * posted.
     */
    private final Runnable mUploadTask = this::scheduledUpload;

    private volatile AnalyticsEventStore mEventStore;
    private boolean mResumed;
    /**
     * True from the start of an upload until its batch is found empty, the URL fails, or the
     * request completes; a call to upload meanwhile returns at once.
     */
    private boolean mUploading;
    private boolean mInvalidated;

    public AnalyticsUploader(String applicationIdentifier, AnalyticsUserTokenDownloader tokenDownloader, Executor mainExecutor, Executor backgroundExecutor, String uploadUrl, IAppdataNetworking networking, EventStorePlugin... plugins) {
        mApplicationIdentifier = applicationIdentifier;
        mTokenDownloader = tokenDownloader;
        mMainExecutor = mainExecutor;
        mBackgroundExecutor = backgroundExecutor;
        mUploadUrl = uploadUrl;
        mNetworking = networking;
        mPlugins = plugins;
    }

    public void start(final Application application) {
        mBackgroundExecutor.execute(() -> {
            AnalyticsEventStore store = new AnalyticsEventStore(application, mMainExecutor, mBackgroundExecutor, mApplicationIdentifier, mTokenDownloader);
            for (EventStorePlugin plugin : mPlugins) {
                if (plugin != null) {
                    plugin.onEventStoreAvailable(store);
                }
            }
            // Set only after every plugin has the store, so code that sees a non-null store knows
            // the plugins were told.
            mEventStore = store;
        });
    }

    /**
     * Any thread; the event is written on the background executor.
     */
    @Override
    public void addAnalyticsEvent(final Event event) {
        mBackgroundExecutor.execute(() -> {
            // Events added before the store exists are dropped, not queued.
            if (mEventStore != null) {
                mEventStore.addEvent(event);
            }
        });
    }

    public void getUserToken(final IAnalyticsUserTokenDownloader.TokenListener listener) {
        // The request passes through the background executor before reaching the main one; without
        // a store the listener gets onFailedTokenDownload.
        mBackgroundExecutor.execute(() -> mMainExecutor.execute(() -> {
            if (mEventStore == null) {
                listener.onFailedTokenDownload();
            } else {
                mEventStore.getUserToken(listener);
            }
        }));
    }

    /**
     * Main thread. Uploads at once and then every UPLOAD_INTERVAL_MS.
     */
    public void resume() {
        // A second resume while resumed returns here, so no second loop starts.
        if (mInvalidated || mResumed) {
            return;
        }
        mResumed = true;
        mHandler.removeCallbacks(mUploadTask);
        mHandler.post(mUploadTask);
    }

    /**
     * Main thread. Stops the periodic uploads after one last upload.
     */
    public void pause() {
        mResumed = false;
        mHandler.removeCallbacks(mUploadTask);
        // This last upload is skipped if one is already running.
        upload();
    }

    public void invalidate() {
        mInvalidated = true;
        mResumed = false;
        mHandler.removeCallbacks(mUploadTask);
    }

    private void scheduledUpload() {
        upload();
        // The task is posted again only while resumed, so pause or invalidate ends the loop after
        // the current run.
        if (mResumed) {
            mHandler.postDelayed(mUploadTask, UPLOAD_INTERVAL_MS);
        }
    }

    /**
     * Main thread. Plugins move their rows into the store first; then one batch is sent, and when
     * it was full the next one follows.
     */
    void upload() {
        if (mInvalidated || mUploading) {
            return;
        }
        mUploading = true;
        mBackgroundExecutor.execute(() -> {
            final AnalyticsEventStore store = mEventStore;
            if (store != null) {
                for (EventStorePlugin plugin : mPlugins) {
                    if (plugin != null) {
                        plugin.collectEvents(store.getDatabase(), store);
                    }
                }
            }
            mMainExecutor.execute(() -> {
                if (store == null) {
                    mUploading = false;
                    return;
                }
                store.getEvents(result -> {
                    // A null events object counts as an empty batch and ends the upload.
                    int count = result.events == null ? 0 : result.events.optJSONArray("events").length();
                    if (count == 0) {
                        mUploading = false;
                        return;
                    }
                    // A full batch means more rows may be waiting: 500 events give more = true,
                    // while 120 give false and the rest waits for the next tick.
                    send(store, result, count == BATCH_SIZE);
                });
            });
        });
    }

    private void send(final AnalyticsEventStore store, final AnalyticsEventStore.EventsResult result, final boolean more) {
        // An unparsable upload URL clears the flag and drops this batch attempt, leaving the rows
        // stored.
        URL url = URLDownload.getUrlFromString(mUploadUrl);
        if (url == null) {
            mUploading = false;
            return;
        }
        URLDownload download = mNetworking.getUrlDownloadFactory().downloadToMemory(url);
        download.setRequestMethod(URLDownload.RequestMethod.POST);
        download.setContentType("application/json");
        download.setBytesToUpload(result.events.toString().getBytes(StandardCharsets.UTF_8));
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception e) {
                // The flag is cleared before the follow-up call, or upload would return at once.
                mUploading = false;
                int status = download.getHttpStatusCode();
                if (success && status >= 200 && status < 300) {
                    Log.debug("Uploaded analytics events up to " + result.highestEventNumber);
                    // Rows are deleted only after a 2xx answer, up to the batch's highest event
                    // number; on failure they stay and go in a later upload.
                    store.deleteEvents(result.highestEventNumber);
                    if (more) {
                        upload();
                    }
                } else {
                    Log.warn("Analytics upload failed: " + status + " " + e);
                }
            }
        });
        mNetworking.queueDownload(download);
    }
}
