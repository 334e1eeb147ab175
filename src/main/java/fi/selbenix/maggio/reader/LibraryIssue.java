/*
 * Tracks one issue's files under its base directory and drives the issue's load. Two paths fill
 * mIssue with the parsed Issue. loadMetadata reads what is already on disk, while startLoading
 * hands all file locations to an IssueLoadContext made by the Factory and relays that context's
 * callbacks to the LoadDelegate. Only one load context is kept at a time, and mLoadContext is
 * non-null while it runs. cancel, willBeDeleted and invalidate stop or block further work.
 * startPreparingForPresentation loads metadata if needed on the file-system executor, then checks
 * or requests the issue's preplaced ads on the main thread before answering its
 * PreparationListener.
 */
package fi.selbenix.maggio.reader;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.loading.CommonBitmapManagerInfoLoadListener;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.loading.IssueLoadContext;
import fi.selbenix.maggio.reader.model.AdInfo;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.Executor;

/**
 * An issue in the library, kept in its own directory: the metadata XML, the parsed issue cached
 * as JSON, the archive while it downloads, the extracted content and the issue's ads. It loads
 * (downloads, processes, extracts) through an IssueLoadContext and reports to its LoadDelegate,
 * on the main thread.
 */
public class LibraryIssue {

    /**
     * Receives the load's progress, and each callback is skipped while no delegate is set. On
     * success the delegate hears libraryIssueReadyForPresentationPreparation,
     * libraryIssueFinishedProcessing and libraryIssueLoadSucceeded, in that order.
     */
    public interface LoadDelegate {
        @NonNull
        DataProcessor dataProcessorForLibraryIssue(@NonNull LibraryIssue libraryIssue, boolean isCatalog);

        void libraryIssueReadyForPresentationPreparation(@NonNull LibraryIssue libraryIssue);

        void libraryIssueLoadSucceeded(@NonNull LibraryIssue libraryIssue);

        void libraryIssueLoadCancelled(@NonNull LibraryIssue libraryIssue);

        void libraryIssueLoadFailed(@NonNull LibraryIssue libraryIssue, @NonNull Exception exception);

        void libraryIssueStartedDownload(@NonNull LibraryIssue libraryIssue);

        void libraryIssueResumedDownload(@NonNull LibraryIssue libraryIssue);

        void libraryIssueReceivedResponse(@NonNull LibraryIssue libraryIssue, boolean resumed, long currentLength);

        void libraryIssueReceivedRequiredArchiveDownloadSize(@NonNull LibraryIssue libraryIssue, long requiredArchiveDownloadSize);

        void libraryIssueDownloadProgressed(@NonNull LibraryIssue libraryIssue, long downloadedArchiveSize, long requiredArchiveDownloadSize);

        void libraryIssueDownloadCompleted(@NonNull LibraryIssue libraryIssue);

        void libraryIssueFinishedProcessing(@NonNull LibraryIssue libraryIssue);
    }

    /**
     * Receives the outcome of startPreparingForPresentation, always through a post to the main
     * looper.
     */
    public interface PreparationListener {
        void onLibraryIssuePrepared(@NonNull LibraryIssue libraryIssue);

        void onLibraryIssuePreparationFailed(@NonNull LibraryIssue libraryIssue, @NonNull Exception error);
    }

    private static final String METADATA_FILE_NAME = "metadata.xml";
    private static final String ISSUE_JSON_FILE_NAME = "issue.json";
    private static final String DOWNLOAD_DIRECTORY_NAME = "download";
    private static final String CONTENT_DIRECTORY_NAME = "content";
    private static final String ADS_DIRECTORY_NAME = "ads";

    private final String mIssueID;
    private final File mBasePath;
    private final AdManager mAdManager;
    private final Factory mFactory;
    private final Executor mFileSystemExecutor;
    private final CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;
    private final boolean mDisablePreplacedAds;
    private final boolean mEnableCrosswords;
    /**
     * Carries preparation results from the file-system executor back to the main thread.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private LoadDelegate mLoadDelegate;
    /**
     * Non-null only while a load runs, and startLoading does nothing while it is set.
     */
    private IssueLoadContext mLoadContext;
    /**
     * loadMetadata writes this on the file-system executor while the main thread reads it.
     * Volatile makes that write visible across threads.
     */
    private volatile Issue mIssue;
    /**
     * Set by willBeDeleted and invalidate. Once set, startLoading is refused and any later
     * preparation fails.
     */
    private boolean mInvalidated;

    public LibraryIssue(@NonNull String issueID, @Nullable File basePath, @Nullable AdManager adManager,
                        @NonNull Factory factory, @NonNull Executor fileSystemExecutor,
                        @Nullable CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener,
                        boolean disablePreplacedAds, boolean enableCrosswords) {
        mIssueID = issueID;
        mBasePath = basePath;
        mAdManager = adManager;
        mFactory = factory;
        mFileSystemExecutor = fileSystemExecutor;
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
        mDisablePreplacedAds = disablePreplacedAds;
        mEnableCrosswords = enableCrosswords;
    }

    public String getIssueID() {
        return mIssueID;
    }

    @Nullable
    public File getBasePath() {
        return mBasePath;
    }

    @Nullable
    public CommonBitmapManagerInfoLoadListener getCommonBitmapManagerInfoLoadListener() {
        return mCommonBitmapManagerInfoLoadListener;
    }

    /**
     * The parsed issue, once its metadata is loaded.
     */
    @Nullable
    public Issue getIssue() {
        return mIssue;
    }

    public boolean isCrosswordsEnabled() {
        return mEnableCrosswords;
    }

    public void setLoadDelegate(@Nullable LoadDelegate loadDelegate) {
        mLoadDelegate = loadDelegate;
    }

    private File file(String name) {
        return new File(mBasePath, name);
    }

    /**
     * Reads an issue that is already on disk: the cached JSON, else the metadata XML (which is
     * then cached). Runs on the file-system executor; returns null on success.
     */
    @Nullable
    public Exception loadMetadata() {
        // Without a directory there is nothing to read.
        if (mBasePath == null) {
            return new IllegalStateException("Issue '" + mIssueID + "' has no directory");
        }
        File content = file(CONTENT_DIRECTORY_NAME);
        File ads = file(ADS_DIRECTORY_NAME);
        // The cached JSON is tried first. The XML is parsed only when no cached issue comes back
        // and metadata.xml exists.
        Issue issue = IssueLoadContext.readCachedIssue(file(ISSUE_JSON_FILE_NAME), mIssueID, content, ads);
        try {
            if (issue == null && file(METADATA_FILE_NAME).exists()) {
                issue = IssueLoadContext.parseMetadata(Files.readAllBytes(file(METADATA_FILE_NAME).toPath()),
                        mIssueID, content, ads);
                if (issue != null) {
                    // Saving the parsed issue lets the next call read the JSON instead of parsing
                    // the XML again.
                    IssueLoadContext.saveIssue(issue, file(ISSUE_JSON_FILE_NAME));
                }
            }
        } catch (Exception e) {
            // Failures while reading, parsing or saving the XML come back as the return value
            // instead of being thrown.
            return e;
        }
        // Also reached when neither file produced an issue, for example when no metadata.xml
        // exists.
        if (issue == null) {
            return new IllegalStateException("No valid metadata for issue '" + mIssueID + "' in " + mBasePath);
        }
        mIssue = issue;
        return null;
    }

    /**
     * Downloads, processes and extracts the issue, resuming what an earlier load left on disk.
     * The delegate hears about each step; processing uses the delegate's DataProcessor
     * (isCatalog true for the metadata XML, false for the archive).
     */
    public void startLoading(URL archiveURL, long archiveSize, int archiveVersion, boolean archiveNeedsProcessing,
                             URL metadataURL, long metadataSize, int metadataVersion, boolean metadataNeedsProcessing) {
        // A second call while a load runs, or any call after invalidation, is ignored. Once a load
        // ends, mLoadContext is null again and a new call starts afresh.
        if (mInvalidated || mLoadContext != null) {
            return;
        }
        IssueLoadContext context = mFactory.createIssueLoadContext(mIssueID, archiveURL, archiveSize, archiveVersion,
                archiveNeedsProcessing, metadataURL, metadataSize, metadataVersion, metadataNeedsProcessing,
                file(METADATA_FILE_NAME), file(ISSUE_JSON_FILE_NAME), file(DOWNLOAD_DIRECTORY_NAME),
                file(CONTENT_DIRECTORY_NAME), file(ADS_DIRECTORY_NAME), mCommonBitmapManagerInfoLoadListener);
        // mLoadContext stays null here, so a later startLoading can try again.
        if (context == null) {
            notifyFailed(new IllegalStateException("Could not create load context for '" + mIssueID + "'"));
            return;
        }
        mLoadContext = context;
        context.start(new IssueLoadContext.Listener() {
            @Override
            public DataProcessor dataProcessor(boolean isCatalog) {
                // Without a delegate, no processor is supplied and null goes back to the load
                // context.
                LoadDelegate delegate = mLoadDelegate;
                return delegate != null ? delegate.dataProcessorForLibraryIssue(LibraryIssue.this, isCatalog) : null;
            }

            @Override
            public void issueLoadContextLoadedMetadata(IssueLoadContext c, Issue issue) {
                // The issue is stored as soon as its metadata arrives, so getIssue answers while
                // the archive is still downloading. The delegate is told the archiveSize that was
                // passed to startLoading.
                mIssue = issue;
                if (mLoadDelegate != null) {
                    mLoadDelegate.libraryIssueReceivedRequiredArchiveDownloadSize(LibraryIssue.this, archiveSize);
                }
            }

            @Override
            public void issueLoadContextStartedDownload(IssueLoadContext c, boolean resumed) {
                if (mLoadDelegate == null) return;
                if (resumed) {
                    mLoadDelegate.libraryIssueResumedDownload(LibraryIssue.this);
                } else {
                    mLoadDelegate.libraryIssueStartedDownload(LibraryIssue.this);
                }
            }

            @Override
            public void issueLoadContextReceivedResponse(IssueLoadContext c, boolean resumed, long currentLength) {
                if (mLoadDelegate != null) {
                    mLoadDelegate.libraryIssueReceivedResponse(LibraryIssue.this, resumed, currentLength);
                }
            }

            @Override
            public void issueLoadContextDownloadProgressed(IssueLoadContext c, long downloaded, long required) {
                if (mLoadDelegate != null) {
                    mLoadDelegate.libraryIssueDownloadProgressed(LibraryIssue.this, downloaded, required);
                }
            }

            @Override
            public void issueLoadContextDownloadCompleted(IssueLoadContext c) {
                if (mLoadDelegate != null) {
                    mLoadDelegate.libraryIssueDownloadCompleted(LibraryIssue.this);
                }
            }

            @Override
            public void issueLoadContextFinished(IssueLoadContext c, Issue issue) {
                // Cleared before the delegate is called, so inside these callbacks no load counts
                // as running and a new startLoading is accepted.
                mLoadContext = null;
                mIssue = issue;
                if (mLoadDelegate != null) {
                    mLoadDelegate.libraryIssueReadyForPresentationPreparation(LibraryIssue.this);
                    mLoadDelegate.libraryIssueFinishedProcessing(LibraryIssue.this);
                    mLoadDelegate.libraryIssueLoadSucceeded(LibraryIssue.this);
                }
            }

            @Override
            public void issueLoadContextFailed(IssueLoadContext c, Exception exception) {
                // Cleared here as well. notifyFailed logs the error before passing it on.
                mLoadContext = null;
                notifyFailed(exception);
            }
        });
    }

    private void notifyFailed(Exception exception) {
        Log.error("Loading issue '" + mIssueID + "' failed", exception);
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueLoadFailed(this, exception);
        }
    }

    /**
     * Stops a running load; what is on disk stays for a later resume.
     */
    public void cancel() {
        // The field is cleared before cancelling, so the delegate hears libraryIssueLoadCancelled
        // only when a load was actually running. A repeated cancel does nothing.
        IssueLoadContext context = mLoadContext;
        mLoadContext = null;
        if (context != null) {
            context.cancel();
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueLoadCancelled(this);
            }
        }
    }

    /**
     * Called before the issue's directory is deleted: no more loading.
     */
    public void willBeDeleted() {
        // cancel runs before the flag is set, so the delegate still hears about the cancelled
        // load.
        cancel();
        mInvalidated = true;
    }

    public void invalidate() {
        // Dropping the delegate silences later load callbacks, and clearing mIssue makes getIssue
        // return null. From now on startLoading is ignored and preparation fails.
        mInvalidated = true;
        mLoadDelegate = null;
        mIssue = null;
    }

    /**
     * Gets the issue ready to be shown: the metadata must be loaded; preplaced ads (unless
     * disabled) are marked loaded when the ad library has them, and asked for when it doesn't.
     */
    public void startPreparingForPresentation(@NonNull PreparationListener listener) {
        mFileSystemExecutor.execute(() -> {
            // Metadata is read from disk only when no issue is held yet. The issue is captured on
            // the executor and handed to the main thread.
            Exception error = (mIssue == null) ? loadMetadata() : null;
            Issue issue = mIssue;
            mMainThreadHandler.post(() -> {
                // mInvalidated is checked on the main thread when the result arrives, so an
                // invalidation made during the disk read still fails the preparation.
                if (error != null || issue == null || mInvalidated) {
                    listener.onLibraryIssuePreparationFailed(this,
                            error != null ? error : new IllegalStateException("Issue '" + mIssueID + "' is not loaded"));
                    return;
                }
                // Preplaced ads are handled only when an AdManager is present and ads are not
                // disabled. Otherwise the issue is reported prepared as it is.
                if (mAdManager != null && !mDisablePreplacedAds) {
                    for (AdInfo adInfo : issue.getAdInfos().values()) {
                        // Each ad is checked against the issue's ads container. An ad not found
                        // there is requested with its package URL and byte size.
                        boolean loaded = mAdManager.hasLoadedAd(adInfo.getIdentifier(), issue.getAdsContainerPath());
                        if (!loaded) {
                            mAdManager.loadAd(adInfo.getIdentifier(), adInfo.getPackageURL(), adInfo.getByteSize(),
                                    issue.getAdsContainerPath());
                        }
                        // Each page carrying this ad's id gets the result of the check above, so
                        // pages whose ad was only just requested stay marked not loaded. For
                        // example, an ad found loaded that sits on two pages marks both pages
                        // loaded.
                        for (Page page : issue.getPages()) {
                            if (adInfo.getIdentifier().equals(page.getAdID())) {
                                page.setAdLoaded(loaded);
                            }
                        }
                    }
                }
                listener.onLibraryIssuePrepared(this);
            });
        });
    }
}
