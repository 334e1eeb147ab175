/*
 * Coordinates each issue's download as a process-wide singleton. download creates an
 * IssueDownload, records it in the in-flight map keyed by UUID and starts it. The map entry goes
 * away when the download succeeds, fails or is cancelled. Each IssueDownload chains two URL
 * downloads, then hands the files to a single file-system thread for decryption, a hash check and
 * extraction. After that it posts back to the main thread to load and prepare the issue through
 * Maggio and build the reader intent. Deletion and cleanup run on the same file-system thread, in
 * the order they were queued. configure must run before any download, because progress broadcasts
 * and the reader intent use the stored context.
 */
package fi.selbenix.editions.internal.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.kymensanomat.android.R;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Untar;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.editions.internal.event.AnalyticsEventWriter;
import fi.selbenix.editions.internal.model.RemoteIssue;
import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.fragments.PagesFragment;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Downloads a catalog issue (its metadata XML and its content archive) into the issue's
 * directory, decrypts them when the variant has a key, extracts the archive and hands back the
 * intent that opens the issue in the reader. Progress goes out as local broadcasts. Downloads are
 * started, cancelled and reported on the main thread.
 */
public enum IssueDownloader {
    INSTANCE;

    /**
     * A download call for an issue that is already in flight never uses its callbacks; the first
     * caller's callbacks hear the outcome.
     */
    public interface DownloadCallbacks {
        /**
         * The end of every download: cancelled, or failed with an error, or neither when it
         * succeeded.
         */
        void onDownloadProcessFinished(UUID issueId, Boolean cancelled, Throwable error);

        /**
         * Sent on HTTP 401 or 403 from either file, then followed by onDownloadProcessFinished
         * with an IOException that names the status.
         */
        void onIssueDownloadFailedWithNoEntitlements(UUID issueId);

        /**
         * Followed by onDownloadProcessFinished(issueId, false, null); the intent starts the
         * reader activity for the prepared issue.
         */
        void onIssueReady(UUID issueId, Intent intent);
    }

    /**
     * Optional. fail passes it the message with the issue guid appended, in addition to sending
     * the failure broadcast.
     */
    public interface ErrorHandler {
        void onIssuePreparationFailed(String errorMessage, Throwable source);
    }

    /** Download progress: extra ISSUE_ID (the issue's UUID string) and PROGRESS (percent, -1 when stopped). */
    public static final String ACTION_DOWNLOAD_PROGRESS = "fi.selbenix.maggio.library.intent.action.ISSUE_DOWNLOAD_PROGRESS";
    /**
     * Holds the UUID as a string, not as a serializable UUID.
     */
    public static final String EXTRA_ISSUE_ID = "fi.selbenix.maggio.library.intent.extra.ISSUE_ID";
    public static final String EXTRA_PROGRESS = "fi.selbenix.maggio.library.intent.extra.PROGRESS";
    /**
     * Sent from fail with EXTRA_MESSAGE holding the localized open-failed text. The no-entitlement
     * case does not send it.
     */
    public static final String ACTION_ISSUE_OPEN_FAILED = "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED";
    public static final String EXTRA_MESSAGE = "fi.selbenix.maggio.library.intent.extra.MESSAGE";

    /** The reader activity; it finds the issue by the presentation identifier extra. */
    public static final String READER_ACTIVITY = "fi.selbenix.maggio.reader.IssueReadingActivity";

    /**
     * What stays in the issue directory after processing: the decrypted metadata and the directory
     * the archive is extracted into.
     */
    static final String METADATA_FILE_NAME = "metadata.xml";
    static final String CONTENT_DIR_NAME = "content";
    /**
     * Raw downloads, replaced by their decrypted or moved forms during processing;
     * cleanIssueDownloadDir removes any that are left.
     */
    private static final String METADATA_DOWNLOAD_NAME = "metadata.download";
    private static final String ARCHIVE_DOWNLOAD_NAME = "archive.download";
    /**
     * The decrypted tar, deleted after extraction or when processing fails.
     */
    private static final String ARCHIVE_FILE_NAME = "archive.tar";
    /**
     * Ad container directory inside the issue directory, removed by cleanIssueDownloadDir.
     */
    private static final String ADS_DIR_NAME = "ads";

    /**
     * Application context set by configure, used for broadcasts, the failure message string and
     * the reader intent.
     */
    private Context mContext;
    private IUrlDownloadQueue mDownloadQueue;
    private ErrorHandler mErrorHandler;
    /**
     * One worker thread, so processing, deletions, cleanups and deletion notifications run one at
     * a time in the order they were queued.
     */
    private final Executor mFileSystemExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * An entry exists from download until finish or cancelDownload removes it, and while it exists
     * a second download of the same issue is refused.
     */
    private final Map<UUID, IssueDownload> mDownloads = new HashMap<>();
    /**
     * Copy-on-write set: adding the same Runnable twice keeps one copy, and listeners may be
     * removed while a notification is iterating.
     */
    private final Set<Runnable> mDeletionListeners = new CopyOnWriteArraySet<>();
    /**
     * By default slot ads are placed as well as preplaced ones; only PREPLACED_ONLY turns slot ads
     * off in present.
     */
    private EpaperAdPlacementMode mAdPlacementMode = EpaperAdPlacementMode.PREPLACED_AND_SLOT;

    public void configure(Context context, IUrlDownloadQueue downloadQueue, ErrorHandler errorHandler) {
        // The application context is kept, not the caller's, so this long-lived singleton holds no
        // activity.
        mContext = context.getApplicationContext();
        mDownloadQueue = downloadQueue;
        mErrorHandler = errorHandler;
    }

    /** Whether an issue with an ad slot gets slot ads between its spreads (the app config's mode). */
    public void setAdPlacementMode(EpaperAdPlacementMode adPlacementMode) {
        mAdPlacementMode = adPlacementMode;
    }

    public boolean isIssueDownloading(UUID issueId) {
        // Also briefly true for an issue already on disk, while the reader loads and prepares it.
        return mDownloads.containsKey(issueId);
    }

    /**
     * Opens the issue, downloading it first unless it is already on disk.
     */
    public void download(UUID issueId, DownloadCallbacks callbacks) {
        // The repeated request is dropped without calling its callbacks.
        if (mDownloads.containsKey(issueId)) {
            return;
        }
        final IssueCatalog catalog = IssueCatalogHolder.INSTANCE.getIssueCatalog();
        final MaggioIssue issue = catalog != null ? catalog.issue(issueId) : null;
        // With no catalog or an unknown UUID, the caller gets onDownloadProcessFinished with an
        // IllegalArgumentException and nothing is recorded.
        if (issue == null) {
            callbacks.onDownloadProcessFinished(issueId, false, new IllegalArgumentException("Issue not in the catalog: " + issueId));
            return;
        }
        final IssueDownload download = new IssueDownload(issue, callbacks);
        // Put before start, because start can fail synchronously (no variant) and fail's finish
        // has to find the entry to remove; otherwise a stale entry would block later downloads.
        mDownloads.put(issueId, download);
        download.start();
    }

    /**
     * Stops a running download; with deleteFiles its partial files are removed too.
     */
    public void cancelDownload(UUID issueId, boolean deleteFiles) {
        // Removed before cancel, so isIssueDownloading is already false when the cancellation
        // callback runs.
        final IssueDownload download = mDownloads.remove(issueId);
        if (download == null) {
            return;
        }
        download.cancel();
        if (deleteFiles) {
            final File directory = download.mIssue.getDirectory();
            // Queued on the file-system thread, so it runs after any processing already queued for
            // this issue.
            mFileSystemExecutor.execute(() -> Helpers.deleteDirectory(directory));
        }
    }

    /**
     * Cancels any download of the issue and removes it from disk.
     */
    public void deleteIssue(UUID issueId) {
        // Files are kept at this point because the deletion below removes the whole directory.
        cancelDownload(issueId, false);
        final IssueCatalog catalog = IssueCatalogHolder.INSTANCE.getIssueCatalog();
        final MaggioIssue issue = catalog != null ? catalog.issue(issueId) : null;
        if (issue == null) {
            return;
        }
        if (Maggio.isInstanceConfigured()) {
            // The reader drops what it holds of the issue, then deletes its directory.
            final LibraryIssue libraryIssue = Maggio.getInstance().createLibraryIssue(issue.getGuid(), issue.getDirectory());
            mFileSystemExecutor.execute(new DeleteLibraryIssueRunnable(libraryIssue));
        } else {
            final File directory = issue.getDirectory();
            mFileSystemExecutor.execute(() -> Helpers.deleteDirectory(directory));
        }
        // Going through the file-system queue puts the notification after the deletion task; the
        // post then moves it to the main thread.
        mFileSystemExecutor.execute(() -> mMainHandler.post(() -> {
            for (Runnable listener : mDeletionListeners) {
                listener.run();
            }
        }));
    }

    /** The listener runs on the main thread each time a deleted issue is off the disk. */
    public void addDeletionListener(Runnable listener) {
        mDeletionListeners.add(listener);
    }

    public void removeDeletionListener(Runnable listener) {
        mDeletionListeners.remove(listener);
    }

    /**
     * Removes what is left of the issue's download and its ad container. The completion, if any,
     * runs on the main thread afterwards.
     */
    public void cleanIssueDownloadDir(Context context, String guid, AdManager adManager, Runnable completion) {
        final IssueCatalog catalog = IssueCatalogHolder.INSTANCE.getIssueCatalog();
        // Without a catalog nothing is removed, but the completion is still posted.
        if (catalog == null) {
            if (completion != null) {
                mMainHandler.post(completion);
            }
            return;
        }
        // The path is built from the guid alone, so this also works for a guid the catalog no
        // longer lists.
        final File directory = new File(catalog.getIssuesDirectory(), guid);
        mFileSystemExecutor.execute(() -> {
            // Any of these files may be missing; File.delete then just returns false.
            new File(directory, METADATA_DOWNLOAD_NAME).delete();
            new File(directory, ARCHIVE_DOWNLOAD_NAME).delete();
            new File(directory, ARCHIVE_FILE_NAME).delete();
            // Run inline rather than queued, so the completion below follows the removal of the ad
            // container.
            new DeleteContainerRunnable(adManager, new File(directory, ADS_DIR_NAME)).run();
            if (completion != null) {
                mMainHandler.post(completion);
            }
        });
    }

    private void sendProgress(UUID issueId, int percent) {
        // A local broadcast reaches only receivers inside this app.
        final Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS);
        intent.putExtra(EXTRA_ISSUE_ID, issueId.toString());
        intent.putExtra(EXTRA_PROGRESS, percent);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * One issue's download: metadata, then archive, then processing on the file system thread.
     */
    private class IssueDownload {
        private final MaggioIssue mIssue;
        private final DownloadCallbacks mCallbacks;
        /**
         * The remote issue's variant for this device, captured once; null makes start fail.
         */
        private final RemoteIssue.Variant mVariant;
        /**
         * The URL download now running, so cancel can stop it; replaced when the archive download
         * starts.
         */
        private URLDownload mCurrent;
        /**
         * Volatile because process reads it on the file-system thread while cancel sets it on
         * another thread.
         */
        private volatile boolean mCancelled;

        IssueDownload(MaggioIssue issue, DownloadCallbacks callbacks) {
            mIssue = issue;
            mCallbacks = callbacks;
            mVariant = issue.getRemoteIssue().variant;
        }

        void start() {
            // An issue that already has the ready marker skips downloading and goes straight to
            // the reader.
            if (mIssue.isReadyToBePreparedForPresentation()) {
                succeed();
            } else if (mVariant == null) {
                fail("No supported variant", new IllegalStateException("Issue has no variant for this device: " + mIssue));
            } else {
                // Created so the downloaded files have a parent directory; an existing directory
                // is left as it is.
                mIssue.getDirectory().mkdirs();
                sendProgress(mIssue.getUuid(), 0);
                // Metadata is counted from progress offset 0, then the archive from offset
                // metadataSize, then processing is queued on the file-system thread. Each step
                // runs only from the previous step's successful completion.
                downloadFile(mVariant.metadataUrl, new File(mIssue.getDirectory(), METADATA_DOWNLOAD_NAME), 0,
                        () -> downloadFile(mVariant.archiveUrl, new File(mIssue.getDirectory(), ARCHIVE_DOWNLOAD_NAME),
                                mVariant.metadataSize, () -> mFileSystemExecutor.execute(this::process)));
            }
        }

        private void downloadFile(String url, File destination, long offset, Runnable next) {
            // A cancel that comes between the two downloads stops the chain here.
            if (mCancelled) {
                return;
            }
            final URLDownload download = new URLDownload(URLDownload.getUrlFromString(url), destination);
            download.setListener(new URLDownload.Listener() {
                @Override
                public void onDownloadProgress(URLDownload download) {
                    // Progress covers both files. Example: metadataSize 1000, archiveSize 9000,
                    // archive at 4000 bytes gives (1000 + 4000) * 100 / 10000 = 50. With both
                    // sizes 0 no progress is sent.
                    final long total = mVariant.metadataSize + mVariant.archiveSize;
                    if (total > 0 && !mCancelled) {
                        // The last percent is left for processing.
                        sendProgress(mIssue.getUuid(), (int) Math.min(99, (offset + download.getReceivedTotalLength()) * 100 / total));
                    }
                }

                @Override
                public void onCompletion(URLDownload download, boolean success, Exception e) {
                    // A cancelled download reports nothing more, because cancel already sent its
                    // own callbacks.
                    if (mCancelled) {
                        return;
                    }
                    final int status = download.getHttpStatusCode();
                    // Access refusal is kept apart from other errors: it gets no failure broadcast
                    // and no error handler, but does get the dedicated callback and then the
                    // finished callback.
                    if (status == 401 || status == 403) {
                        finish();
                        sendProgress(mIssue.getUuid(), -1);
                        mCallbacks.onIssueDownloadFailedWithNoEntitlements(mIssue.getUuid());
                        mCallbacks.onDownloadProcessFinished(mIssue.getUuid(), false, new IOException("No entitlement, HTTP " + status));
                    } else if (!success || (status != 200 && status != 206)) {
                        fail("Download failed", e != null ? e : new IOException("HTTP " + status + " for " + url));
                    } else {
                        next.run();
                    }
                }
            });
            // Set before queueing, so a cancel that arrives right away can still reach this
            // download.
            mCurrent = download;
            mDownloadQueue.queueDownload(download);
        }

        /**
         * Decrypts the downloaded files when the variant has a key (metadata with the IV and
         * padding, the archive with the source IV and no padding), checks the archive hash and
         * extracts it. Runs on the file system thread.
         */
        private void process() {
            final File directory = mIssue.getDirectory();
            final File metadataDownload = new File(directory, METADATA_DOWNLOAD_NAME);
            final File archiveDownload = new File(directory, ARCHIVE_DOWNLOAD_NAME);
            final File archive = new File(directory, ARCHIVE_FILE_NAME);
            final File contentDirectory = new File(directory, CONTENT_DIR_NAME);
            try {
                // A null key means the files are not encrypted, and they are moved as they are.
                final boolean encrypted = mVariant.key != null;
                transform(metadataDownload, new File(directory, METADATA_FILE_NAME),
                        encrypted ? CryptorDataProcessor.newAESPKCS5PaddingDecryptor(mVariant.iv, mVariant.key) : null);
                transform(archiveDownload, archive,
                        encrypted ? CryptorDataProcessor.newAESNoPaddingDecryptor(mVariant.sourceIv, mVariant.key) : null);
                // Checked only when the variant has a source hash. sha256 returns lowercase hex,
                // so the comparison ignores case.
                if (mVariant.sourceHash != null && !mVariant.sourceHash.equalsIgnoreCase(sha256(archive))) {
                    throw new IOException("Archive hash does not match");
                }
                // Last cancel check before extraction; a cancel after this point still extracts
                // and marks the issue ready, but succeed then returns early.
                if (mCancelled) {
                    return;
                }
                if (!new Untar().extract(archive, contentDirectory)) {
                    throw new IOException("Archive extraction failed");
                }
                // The tar is not needed once its content is extracted.
                archive.delete();
                // Created last, so isReadyToBePreparedForPresentation turns true only after the
                // content is fully extracted. createNewFile returns false if the marker already
                // exists, which is treated as a failure here.
                if (!new File(directory, MaggioIssue.READY_MARKER).createNewFile()) {
                    throw new IOException("Could not mark the issue ready");
                }
                // Back on the main thread for loading through the reader.
                mMainHandler.post(this::succeed);
            } catch (IOException | RuntimeException e) {
                // On any failing step no decrypted tar is left behind; raw downloads that were not
                // yet transformed stay in the directory.
                archive.delete();
                // The failure goes to the main thread, where fail handles it the same way as
                // download failures.
                mMainHandler.post(() -> fail("Preparing the issue failed", e));
            }
        }

        void cancel() {
            // Set first, so completion and processing callbacks already in flight return without
            // reporting anything.
            mCancelled = true;
            if (mCurrent != null) {
                mCurrent.cancel();
            }
            sendProgress(mIssue.getUuid(), -1);
            // The caller learns of the cancel synchronously, inside cancelDownload.
            mCallbacks.onDownloadProcessFinished(mIssue.getUuid(), true, null);
        }

        private void finish() {
            // Removing the entry lets the same issue be downloaded again later.
            mDownloads.remove(mIssue.getUuid());
        }

        /**
         * The issue is on disk: the reader loads and prepares it, and it is registered for
         * presentation under an identifier that the reader intent carries.
         */
        private void succeed() {
            if (mCancelled) {
                return;
            }
            // Without a configured reader the issue cannot be loaded, so this ends as a failure
            // even though the files are ready.
            if (!Maggio.isInstanceConfigured()) {
                fail("Reader not configured", new IllegalStateException("Maggio has not been configured"));
                return;
            }
            // Two asynchronous steps: the directory is loaded as a library issue and then
            // prepared; a failure in either goes to fail.
            Maggio.getInstance().loadLibraryIssue(mIssue.getGuid(), mIssue.getDirectory(), new Maggio.LibraryIssueAdditionListener() {
                @Override
                public void onLoadedLibraryIssue(Maggio maggio, LibraryIssue libraryIssue, File issuePath) {
                    libraryIssue.startPreparingForPresentation(new LibraryIssue.PreparationListener() {
                        @Override
                        public void onLibraryIssuePrepared(LibraryIssue libraryIssue) {
                            present(maggio, libraryIssue);
                        }

                        @Override
                        public void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception error) {
                            fail("Preparing the issue failed", error);
                        }
                    });
                }

                @Override
                public void onFailedLoadingLibraryIssue(Maggio maggio, String issueID, File issuePath, Exception exception) {
                    fail("Loading the issue failed", exception);
                }
            });
        }

        private void present(Maggio maggio, LibraryIssue libraryIssue) {
            if (mCancelled) {
                return;
            }
            // finish runs before the intent is built, so the issue no longer counts as downloading
            // when onIssueReady runs.
            finish();
            final IssueViewModel issueViewModel = new IssueViewModel(libraryIssue.getIssue());
            // Slot ads are added only when the issue names an ad slot and the mode is not
            // PREPLACED_ONLY.
            if (issueViewModel.getAdSlotName() != null && mAdPlacementMode != EpaperAdPlacementMode.PREPLACED_ONLY) {
                issueViewModel.addSlotInfos(slotAdInfos(maggio.getAdManager(), issueViewModel));
            }
            final Maggio.IssuePresentationInfo presentationInfo = new Maggio.IssuePresentationInfo(issueViewModel);
            if (mIssue.getProductTag() != null) {
                presentationInfo.setProductTag(mIssue.getProductTag());
            }
            presentationInfo.addAnalyticsListener(AnalyticsEventWriter.INSTANCE);
            final Intent intent = new Intent();
            intent.setClassName(mContext, READER_ACTIVITY);
            // The reader finds the presentation info through the identifier returned when it is
            // inserted into the Maggio instance.
            intent.putExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY, maggio.insertNewPresentationInfo(presentationInfo));
            intent.putExtra(PagesFragment.ENABLE_CROSSWORDS, libraryIssue.isCrosswordsEnabled());
            // 100 is sent only here, because download progress stops at 99.
            sendProgress(mIssue.getUuid(), 100);
            mCallbacks.onIssueReady(mIssue.getUuid(), intent);
            mCallbacks.onDownloadProcessFinished(mIssue.getUuid(), false, null);
        }

        private void fail(String message, Throwable error) {
            // After a cancel nothing more is reported, because cancel already sent the finished
            // callback.
            if (mCancelled) {
                return;
            }
            finish();
            Log.error(message + ": " + mIssue, error);
            sendProgress(mIssue.getUuid(), -1);
            if (mErrorHandler != null) {
                mErrorHandler.onIssuePreparationFailed(message + ": " + mIssue.getGuid(), error);
            }
            final Intent intent = new Intent(ACTION_ISSUE_OPEN_FAILED);
            // The broadcast carries only the localized text; the technical message goes to the log
            // and the error handler.
            intent.putExtra(EXTRA_MESSAGE, mContext.getString(R.string.editions_issue_open_failed));
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            mCallbacks.onDownloadProcessFinished(mIssue.getUuid(), false, error);
        }
    }

    /**
     * A flight of the issue's ad slot for each spread boundary that allows an ad (no page marked
     * no_ads_after ends the spread before it), while the ad library has flights.
     */
    private static List<SlotAdInfo> slotAdInfos(AdManager adManager, IssueViewModel issue) {
        final List<SlotAdInfo> slotAdInfos = new ArrayList<>();
        // The loop index is the boundary before that spread, so there is none before the first.
        // Example: four spreads, spread 1 marked no_ads_after, flights available: boundaries 1 and
        // 3 get ads and 2 is skipped.
        for (int spread = 1; spread < issue.spreadCount(); spread++) {
            if (issue.getSpread(spread - 1).noAdsAfter()) {
                continue;
            }
            final SlotAdFlight flight = adManager.nextFlightForSlot(issue.getAdSlotName());
            if (flight == null) {
                // Once the ad library has no flight, later boundaries get none either, even ones
                // that allow ads.
                break;
            }
            slotAdInfos.add(new SlotAdInfo(spread, flight));
        }
        return slotAdInfos;
    }

    /**
     * Copies source to destination through the processor (or unchanged without one), then deletes
     * the source.
     */
    private static void transform(File source, File destination, DataProcessor processor) throws IOException {
        if (processor == null) {
            // Without a processor this is a rename; both files sit in the issue directory, and a
            // failed rename becomes an IOException.
            if (!source.renameTo(destination)) {
                throw new IOException("Could not move " + source);
            }
            return;
        }
        // The processor fills range with the offset and length of the usable bytes in the array it
        // returns.
        final int[] range = new int[2];
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            final byte[] buffer = new byte[64 * 1024];
            int read;
            // read returns at least one byte or -1 for a non-empty buffer, so the loop ends at end
            // of file.
            while ((read = in.read(buffer)) > 0) {
                final byte[] processed = processor.process(buffer, 0, read, range);
                // A null result from the processor is treated as a decryption failure.
                if (processed == null) {
                    throw new IOException("Decrypting " + source + " failed");
                }
                out.write(processed, range[0], range[1]);
            }
            // Whatever the processor still holds after the last chunk is written in full; null
            // here is also a failure.
            final byte[] last = processor.processFinal();
            if (last == null) {
                throw new IOException("Decrypting " + source + " failed");
            }
            out.write(last);
        }
        // The source is deleted only after both streams are closed and every byte is written; on
        // any exception it stays.
        source.delete();
    }

    private static String sha256(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            final StringBuilder hex = new StringBuilder();
            for (final byte b : digest.digest()) {
                // Two lowercase hex digits per byte, giving 64 characters for the 32-byte digest.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only turns the checked exception
            // into the IOException callers already handle.
            throw new IOException(e);
        }
    }
}
