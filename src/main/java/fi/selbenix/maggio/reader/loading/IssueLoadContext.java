/*
 * Work moves between two threads. The main thread handles each state change. The file-system
 * executor reads the cached JSON and processes the metadata, and its results are posted back with
 * onMain. mCancelled is shared by every stage: cancel and fail set it, and each callback that
 * checks it drops out once it is set. start must be called first, because it supplies the listener
 * that the later steps call. The static helpers readCachedIssue, parseMetadata and saveIssue hold
 * no instance state, so they can also be used without a running load.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.IssueXMLParser;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.rendering.PageOrientationProcessOperation;
import fi.selbenix.maggio.reader.rendering.RuleEngine;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executor;

/**
 * Loads one issue: downloads its metadata XML (processing it, e.g. decrypting, when asked),
 * parses it and caches the result as JSON, then downloads the archive while extracting it, and
 * finally queues the page orientations whose thumbnails still have to be drawn. Each step is
 * skipped when its result is already on disk, so a load resumes where the last one stopped.
 * Listener calls arrive on the main thread.
 */
public class IssueLoadContext {

    /**
     * Implemented by whoever drives the load. dataProcessor is only asked for when the matching
     * needs-processing flag is set: true for the metadata, false for the archive.
     * issueLoadContextFailed comes at most once per context, because fail marks the context
     * cancelled before calling it.
     */
    public interface Listener {
        DataProcessor dataProcessor(boolean isCatalog);

        void issueLoadContextLoadedMetadata(IssueLoadContext context, Issue issue);

        void issueLoadContextStartedDownload(IssueLoadContext context, boolean resumed);

        /**
         * resumed is true only for an HTTP 206 reply, and currentLength is then the range start;
         * otherwise currentLength is 0.
         */
        void issueLoadContextReceivedResponse(IssueLoadContext context, boolean resumed, long currentLength);

        /**
         * downloaded is capped at required, so a file that grows past the expected size never
         * reports more than 100%.
         */
        void issueLoadContextDownloadProgressed(IssueLoadContext context, long downloaded, long required);

        void issueLoadContextDownloadCompleted(IssueLoadContext context);

        void issueLoadContextFinished(IssueLoadContext context, Issue issue);

        void issueLoadContextFailed(IssueLoadContext context, Exception exception);
    }

    /**
     * The archive is saved under this name in the download destination directory.
     */
    private static final String ARCHIVE_FILE_NAME = "archive";

    private final RuleEngine mRuleEngine;
    private final String mIssueID;
    private final URL mArchiveURL;
    /**
     * The exact expected byte count. The archive counts as complete only when its length equals
     * this value. A longer file is deleted, and a download that ends at any other length is a
     * failure.
     */
    private final long mArchiveDownloadSize;
    private final int mArchiveVersion;
    private final boolean mArchiveDataNeedsProcessing;
    private final URL mMetadataURL;
    /**
     * Compared with the cached issue's version; any mismatch forces the metadata to be downloaded
     * again.
     */
    private final int mMetadataVersion;
    private final boolean mMetadataNeedsProcessing;
    private final File mMetadataXMLPath;
    private final File mPartialIssueJSONPath;
    private final File mDownloadDestinationDirectory;
    private final File mExtractionDirectory;
    private final File mAdsContainerDir;
    private final IUrlDownloadQueue mDownloadQueue;
    private final Executor mFileSystemExecutor;
    private final CommonBitmapManagerInfoLoadListener mCommonBitmapManagerInfoLoadListener;
    /**
     * Bound to the main looper, so everything posted through onMain runs on the main thread.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private Listener mListener;
    /**
     * The download currently queued (first the metadata, then the archive), kept so cancel and
     * extraction failure can stop it.
     */
    private URLDownload mDownload;
    private ArchiveExtractor mArchiveExtractor;
    private Issue mIssue;
    /**
     * Written by cancel and fail and read in download callbacks, which need not run on the thread
     * that wrote it.
     */
    private volatile boolean mCancelled;

    public IssueLoadContext(RuleEngine ruleEngine, AdManager adManager, String issueID,
                            URL archiveURL, long archiveDownloadSize, int archiveVersion, boolean archiveDataNeedsProcessing,
                            URL metadataURL, long metadataDownloadSize, int metadataVersion, boolean metadataNeedsProcessing,
                            File metadataXMLPath, File partialIssueJSONPath, File downloadDestinationDirectory,
                            File extractionDirectory, File adsContainerDir, IUrlDownloadQueue downloadQueue,
                            Executor fileSystemExecutor, CommonBitmapManagerInfoLoadListener commonBitmapManagerInfoLoadListener) {
        // Zero is rejected because a missing archive has length 0: with a size of 0 it would count
        // as complete and no download would start.
        if (archiveDownloadSize <= 0) {
            throw new IllegalArgumentException("Archive size must be positive");
        }
        mRuleEngine = ruleEngine;
        mIssueID = issueID;
        mArchiveURL = archiveURL;
        mArchiveDownloadSize = archiveDownloadSize;
        mArchiveVersion = archiveVersion;
        mArchiveDataNeedsProcessing = archiveDataNeedsProcessing;
        mMetadataURL = metadataURL;
        mMetadataVersion = metadataVersion;
        mMetadataNeedsProcessing = metadataNeedsProcessing;
        mMetadataXMLPath = metadataXMLPath;
        mPartialIssueJSONPath = partialIssueJSONPath;
        mDownloadDestinationDirectory = downloadDestinationDirectory;
        mExtractionDirectory = extractionDirectory;
        mAdsContainerDir = adsContainerDir;
        mDownloadQueue = downloadQueue;
        mFileSystemExecutor = fileSystemExecutor;
        mCommonBitmapManagerInfoLoadListener = commonBitmapManagerInfoLoadListener;
    }

    public String getIssueID() {
        return mIssueID;
    }

    public Issue getIssue() {
        return mIssue;
    }

    /**
     * Starts (or resumes) the load. Call on the main thread.
     */
    public void start(Listener listener) {
        // Must be set before any work starts, since every later step reports through it.
        mListener = listener;
        // Paired with downloadDidEnd, which is called on cancel, on failure and after a successful
        // extraction.
        mRuleEngine.downloadBegan(mIssueID);
        mFileSystemExecutor.execute(() -> {
            Issue cached = readCachedIssue(mPartialIssueJSONPath, mIssueID, mExtractionDirectory, mAdsContainerDir);
            // A cache is reused only for the same metadata version. For example, cached version 3
            // with expected version 4 leads to downloadMetadata.
            if (cached != null && cached.getMetadataVersion() == mMetadataVersion) {
                onMain(() -> metadataReady(cached));
            } else {
                onMain(this::downloadMetadata);
            }
        });
    }

    /**
     * Setting the flag first makes callbacks that arrive while the download and extractor are
     * stopping return early. The listener is not told about a cancel.
     */
    public void cancel() {
        mCancelled = true;
        if (mDownload != null) {
            mDownload.cancel();
        }
        if (mArchiveExtractor != null) {
            mArchiveExtractor.cancel();
        }
        mRuleEngine.downloadDidEnd(mIssueID);
    }

    /**
     * Reads the issue cached as JSON, with its id and paths set; null when there is none or it
     * can't be read.
     */
    public static Issue readCachedIssue(File jsonPath, String issueID, File issueBasePath, File adsContainerDir) {
        // A missing file returns null without logging; only read or parse errors are logged.
        if (!jsonPath.exists()) {
            return null;
        }
        try {
            String text = new String(Files.readAllBytes(jsonPath.toPath()), StandardCharsets.UTF_8);
            Issue issue = new Issue(new JSONObject(text));
            issue.awakeFromJSONRepresentation();
            // The id and directories come from the arguments, set after the JSON is restored, so
            // they are not taken from what was stored.
            setUp(issue, issueID, issueBasePath, adsContainerDir);
            return issue;
        } catch (Exception e) {
            Log.error("Reading cached issue '" + jsonPath + "' failed", e);
            return null;
        }
    }

    /**
     * Parses the metadata XML, returns null when it is invalid.
     */
    public static Issue parseMetadata(byte[] xml, String issueID, File issueBasePath, File adsContainerDir) throws Exception {
        // Parser exceptions propagate to the caller; only a null result means the XML was not a
        // valid issue.
        Issue issue = new IssueXMLParser().parse(new ByteArrayInputStream(xml));
        if (issue != null) {
            setUp(issue, issueID, issueBasePath, adsContainerDir);
        }
        return issue;
    }

    private static void setUp(Issue issue, String issueID, File issueBasePath, File adsContainerDir) {
        issue.setID(issueID);
        issue.setIssueBasePath(issueBasePath);
        issue.setAdsContainerPath(adsContainerDir);
    }

    private void downloadMetadata() {
        if (mCancelled) {
            return;
        }
        // Creates the metadata directory if needed, since the partial file is written next to the
        // final one.
        mMetadataXMLPath.getParentFile().mkdirs();
        // For example, issue.xml is first downloaded as issue.xml.download.
        File partial = new File(mMetadataXMLPath.getPath() + ".download");
        // A leftover partial file is removed, and resuming is disabled, so the metadata is always
        // fetched whole.
        partial.delete();
        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToFile(mMetadataURL, partial);
        download.setCanTryResume(false);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload d, boolean success, Exception e) {
                if (mCancelled) {
                    return;
                }
                if (!success) {
                    fail(e != null ? e : new Exception("Metadata download failed"));
                    return;
                }
                // The processor is obtained on the download callback's thread, and the file work
                // moves to the executor.
                DataProcessor processor = mMetadataNeedsProcessing ? mListener.dataProcessor(true) : null;
                mFileSystemExecutor.execute(() -> processMetadata(partial, processor));
            }
        });
        mDownload = download;
        mDownloadQueue.queueDownload(download);
    }

    private void processMetadata(File downloaded, DataProcessor processor) {
        try {
            byte[] data = Files.readAllBytes(downloaded.toPath());
            if (processor != null) {
                // The whole file is processed in one call; a null result counts as failure.
                data = processor.processOnlyChunk(data);
                if (data == null) {
                    throw new Exception("Processing metadata failed");
                }
            }
            Issue issue = parseMetadata(data, mIssueID, mExtractionDirectory, mAdsContainerDir);
            if (issue == null) {
                throw new Exception("Invalid issue metadata");
            }
            // The XML is written only after parsing succeeds. The JSON cache is written last, so
            // start only finds a cache for metadata that parsed.
            Files.write(mMetadataXMLPath.toPath(), data);
            downloaded.delete();
            saveIssue(issue, mPartialIssueJSONPath);
            onMain(() -> metadataReady(issue));
        } catch (Exception e) {
            // Any failure in reading, processing, parsing or saving is reported on the main
            // thread.
            onMain(() -> fail(e));
        }
    }

    /**
     * Writes the issue as JSON, replacing the file in one step.
     */
    public static void saveIssue(Issue issue, File jsonPath) throws Exception {
        // The temp file sits in the same directory, for example issue.json.tmp, and is then
        // renamed over the target. A false from renameTo becomes an exception.
        File temp = new File(jsonPath.getPath() + ".tmp");
        Files.write(temp.toPath(), issue.jsonRepresentation().toString().getBytes(StandardCharsets.UTF_8));
        if (!temp.renameTo(jsonPath)) {
            throw new Exception("Could not write " + jsonPath);
        }
    }

    private void metadataReady(Issue issue) {
        if (mCancelled) {
            return;
        }
        mIssue = issue;
        // The common bitmap store path is resolved against the extraction directory. It is
        // reported only when both the listener and the path are present.
        if (mCommonBitmapManagerInfoLoadListener != null && issue.getCommonBitmapStorePath() != null) {
            mCommonBitmapManagerInfoLoadListener.onCommonBitmapManagerInfoLoaded(mIssueID,
                    new File(mExtractionDirectory, issue.getCommonBitmapStorePath()));
        }
        mListener.issueLoadContextLoadedMetadata(this, issue);
        // The metadata listener is called before the archive work starts, so the issue is
        // available even if the archive later fails.
        downloadArchive();
    }

    private void downloadArchive() {
        mDownloadDestinationDirectory.mkdirs();
        mExtractionDirectory.mkdirs();
        File archive = new File(mDownloadDestinationDirectory, ARCHIVE_FILE_NAME);
        // Example with size 1000: a 1000-byte file skips the download. A 400-byte file resumes. A
        // 1200-byte file is deleted and downloaded fresh with resumed false. A missing file
        // (length 0) starts fresh.
        boolean complete = archive.length() == mArchiveDownloadSize;
        boolean resumed = archive.exists() && archive.length() > 0;

        // The extractor is created before the download is queued so download callbacks can already
        // reach it.
        mArchiveExtractor = new ArchiveExtractor();
        mArchiveExtractor.setSourceFileSize(mArchiveDownloadSize);
        mArchiveExtractor.setListener(new ArchiveExtractor.Listener() {
            @Override
            public void onExtractedFile(ArchiveExtractor extractor, String relativeFilePath) {
            }

            @Override
            public void onExtractionFailed(ArchiveExtractor extractor, Exception exception) {
                // A failed extraction also stops the download so no more bytes are fetched.
                if (mDownload != null) {
                    mDownload.cancel();
                }
                fail(exception != null ? exception : new Exception("Extraction failed"));
            }

            @Override
            public void onExtractionSucceeded(ArchiveExtractor extractor) {
                extractionSucceeded(archive);
            }
        });
        // The processor is obtained once and used for the whole archive, including when no
        // download is needed.
        DataProcessor processor = mArchiveDataNeedsProcessing ? mListener.dataProcessor(false) : null;

        if (!complete) {
            if (archive.length() > mArchiveDownloadSize) {
                archive.delete();
                resumed = false;
            }
            mListener.issueLoadContextStartedDownload(this, resumed);
            URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToFile(mArchiveURL, archive);
            download.setCanTryResume(true);
            download.setListener(new URLDownload.Listener() {
                @Override
                public void onReceivedResponse(URLDownload d) {
                    boolean partial = d.getHttpStatusCode() == 206;
                    mListener.issueLoadContextReceivedResponse(IssueLoadContext.this, partial,
                            partial ? d.getRangeBeginValue() : 0);
                }

                @Override
                public void onDownloadProgress(URLDownload d) {
                    // Called on every progress event, so the extractor is told as the file grows.
                    mArchiveExtractor.noteBytesAreReadableFromSourceFile();
                    mListener.issueLoadContextDownloadProgressed(IssueLoadContext.this,
                            Math.min(archive.length(), mArchiveDownloadSize), mArchiveDownloadSize);
                }

                @Override
                public void onCompletion(URLDownload d, boolean success, Exception e) {
                    // Done before the cancel check so the extractor hears about the last bytes in
                    // every case.
                    mArchiveExtractor.noteBytesAreReadableFromSourceFile();
                    if (mCancelled) {
                        return;
                    }
                    // Success from the download is not enough. For example, success with 900 of
                    // 1000 bytes on disk fails with a message giving both numbers.
                    if (success && archive.length() == mArchiveDownloadSize) {
                        mListener.issueLoadContextDownloadCompleted(IssueLoadContext.this);
                    } else {
                        // The extractor is stopped before the failure is reported.
                        mArchiveExtractor.cancel();
                        fail(e != null ? e : new Exception("Archive download failed, got " + archive.length()
                                + " of " + mArchiveDownloadSize + " bytes"));
                    }
                }
            });
            mDownload = download;
            mDownloadQueue.queueDownload(download);
        }
        // Extraction starts right away, whether or not a download was queued. On a partial file it
        // reads the archive while the download keeps writing to it.
        mArchiveExtractor.startExtracting(archive, mExtractionDirectory, processor);
    }

    private void extractionSucceeded(File archive) {
        if (mCancelled) {
            return;
        }
        // The archive is removed only once extraction has succeeded. A later load would find
        // length 0 and download it again.
        archive.delete();
        // Thumbnails that the metadata doesn't mark as drawn are drawn from the page images.
        for (Page page : mIssue.getPages()) {
            for (PageOrientation pageOrientation : page.getPageOrientations()) {
                // Only orientations whose thumbnails are not marked processed are queued. Their
                // outcomes are not acted on here; the operations are only handed to the rule
                // engine.
                if (!pageOrientation.areThumbnailsProcessed()) {
                    PageOrientationProcessOperation operation = new PageOrientationProcessOperation(pageOrientation);
                    operation.setListener(new fi.selbenix.maggio.reader.rendering.Operation.Listener() {
                        @Override
                        public void operationDidFailWithError(fi.selbenix.maggio.reader.rendering.Operation o, Exception e) {
                        }

                        @Override
                        public void operationDidFinish(fi.selbenix.maggio.reader.rendering.Operation o, Object r) {
                        }
                    });
                    mRuleEngine.addOperation(operation);
                }
            }
        }
        // Finished is reported right after queuing, without waiting for the queued thumbnail
        // operations.
        mRuleEngine.mandatoryPagesProcessed(mIssueID);
        mRuleEngine.downloadDidEnd(mIssueID);
        mListener.issueLoadContextFinished(this, mIssue);
    }

    private void fail(Exception exception) {
        // The early return plus setting the flag means that when several stages fail together,
        // such as the extractor and the download, only the first failure is reported.
        if (mCancelled) {
            return;
        }
        mCancelled = true;
        mRuleEngine.downloadDidEnd(mIssueID);
        mListener.issueLoadContextFailed(this, exception);
    }

    private void onMain(Runnable runnable) {
        // Posting happens even when already on the main thread, so the runnable always runs after
        // the current call returns.
        mMainThreadHandler.post(runnable);
    }
}
