/*
 * Runs manifest-driven downloads of files into destination folders, keeping a manifest registry
 * stored under a base directory. The constructors set up the registry, queues and executor, folder
 * paths and a layered download chain, in that order. Each public start call wraps a manifest
 * source in a ManifestProvider. It hands that provider and a DownloadSession built on the chain to
 * a Download, and tracks it with a token. When the last tracked download completes, a delayed task
 * clears the temp and partial-download folders unless another download has begun by then.
 */
package fi.selbenix.richiefetch;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.async.RunnableHandlerQueue;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.download.DeduplicationDownloader;
import fi.selbenix.richiefetch.download.DiskCheckingFileDownloadFactory;
import fi.selbenix.richiefetch.download.Download;
import fi.selbenix.richiefetch.download.DownloadSession;
import fi.selbenix.richiefetch.download.FileDownloadFactory;
import fi.selbenix.richiefetch.download.IFileDownload;
import fi.selbenix.richiefetch.download.IFileDownloadFactory;
import fi.selbenix.richiefetch.download.IManifestFileDownloadFactory;
import fi.selbenix.richiefetch.download.ManifestDelegateProvider;
import fi.selbenix.richiefetch.download.ManifestDownload;
import fi.selbenix.richiefetch.download.ManifestFileDownload;
import fi.selbenix.richiefetch.download.ManifestProvider;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Fetch
{
    private final File                     mBaseDir;
    private final File                     mTempDir;
    private final IAppdataNetworking       mAppdataNetworking;
    private final Executor                 mFileSystemExecutor;
    private final RunnableQueue            mCallbackQueue;
    private final RunnableQueue            mBackgroundQueue;
    private final RunnableQueue            mCleanUpQueue;
    /**
     * Null unless injected through the second constructor; when null, getFileDownloadFactory
     * builds a default factory on demand.
     */
    private IFileDownloadFactory           mFileDownloadFactory;

    ManifestRegistry mRegistry;

    /**
     * Holds one token per started Download, added in startDownload and removed when that download
     * completes; the cleanup task only wipes folders while this list is empty.
     */
    private final List<UUID> mDownloadTokens = new ArrayList<>();

    /**
     * The top of the download chain, handed to every DownloadSession; it is assigned in
     * initDownloaders.
     */
    private IManifestFileDownloadFactory mDeduplicationDownloader;
    private       File mDownloadedFilesDir;
    private       File mPartialDownloadDir;

    /**
     * Deletes every child of folder but keeps the folder itself; a path that is not a directory is
     * left alone, and a child that fails to delete is logged while the loop goes on to the rest.
     */
    private static void deleteFolderContent(File folder) {
        if (folder.isDirectory()) {
            for (File child : folder.listFiles()) {
                if (child.isDirectory()) {
                    if (!Helpers.deleteDirectory(child)) {
                        Log.error("error deleting : " + child.getAbsolutePath());
                    }
                } else {
                    if (!child.delete()) {
                        Log.error("error deleting : " + child.getAbsolutePath());
                    }
                }
            }
        }
    }

    public Fetch(File baseDir, File tempDir, IAppdataNetworking appdataNetworking) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        // Must follow the mBaseDir assignment, since the registry store is built from the base
        // directory.
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = Executors.newSingleThreadExecutor();
        mCallbackQueue = new RunnableHandlerQueue().newQueue();
        mBackgroundQueue = new RunnableHandlerQueue().newQueue();
        mCleanUpQueue = new RunnableHandlerQueue().newQueue();

        // initFolders must run before initDownloaders, which reads mDownloadedFilesDir at once and
        // would otherwise dereference null.
        initFolders();
        initDownloaders();
    }

    /**
     * With no injected factory, a new FileDownloadFactory is created on every call, so
     * initDownloaders and each URL manifest download get separate instances.
     */
    private IFileDownloadFactory getFileDownloadFactory() {
        if (mFileDownloadFactory != null) {
            return mFileDownloadFactory;
        } else {
            return new FileDownloadFactory(mAppdataNetworking, mBackgroundQueue);
        }
    }

    /**
     * Builds two layers. The inner factory writes each file through a partial file in
     * PartiallyDownloadedFiles named by its hashId, so requests for the same hash share one
     * partial path. DiskCheckingFileDownloadFactory and then DeduplicationDownloader wrap it, the
     * latter given the DownloadedFiles path. The outer factory stored in mDeduplicationDownloader
     * wraps that again with its own temp file in mTempDir.
     */
    private void initDownloaders() {
        // Captured once here, so the lambdas below keep using this same instance.
        final IFileDownloadFactory fileDownloadFactory = getFileDownloadFactory();
        IManifestFileDownloadFactory fileDownload = (url, hashId, downloadSize, destinationPath, prioritized) -> {
            ManifestFileDownload.DownloadFactory downloadFactory = () -> {
                return fileDownloadFactory.getFileDownload(url, destinationPath, prioritized);
            };

            File tempFile = new File(mPartialDownloadDir, hashId);
            return new ManifestFileDownload(destinationPath, tempFile.getAbsolutePath(), downloadSize, downloadFactory, mFileSystemExecutor, mCallbackQueue);
        };

        DiskCheckingFileDownloadFactory diskChecker = new DiskCheckingFileDownloadFactory(fileDownload, mRegistry, mFileSystemExecutor, mCallbackQueue);
        final DeduplicationDownloader deduplicationDownloader = new DeduplicationDownloader(diskChecker, mDownloadedFilesDir.getAbsolutePath(), mFileSystemExecutor, mCallbackQueue);

        mDeduplicationDownloader = (url, hashId, downloadSize, destinationPath, prioritized) -> {
            ManifestFileDownload.DownloadFactory downloadFactory = () -> {
                return deduplicationDownloader.getFileDownload(url, hashId, downloadSize, destinationPath, prioritized);
            };

            // A random UUID name keeps this temp path unique per request even when several
            // requests carry the same hashId.
            File tempFile = new File(mTempDir, UUID.randomUUID().toString());
            return new ManifestFileDownload(destinationPath, tempFile.getAbsolutePath(), downloadSize, downloadFactory,
                                            mFileSystemExecutor, mCallbackQueue);
        };
    }

    private void initFolders() {
        // Only builds File objects; nothing here creates the directories on disk.
        mDownloadedFilesDir = new File(mBaseDir, "DownloadedFiles");
        mPartialDownloadDir = new File(mBaseDir, "PartiallyDownloadedFiles");
    }

    private void initRegistry() {
        // Initialize registry
        AtomicFileDataStore store = new AtomicFileDataStore(new File(mBaseDir, "Registry.store"));
        RelativePathFactory pathFactory = new RelativePathFactory(mBaseDir.getAbsolutePath());
        mRegistry = new ManifestRegistry(store, pathFactory);
    }

    private void onCompleteDownload(UUID token) {
        mDownloadTokens.remove(token);
        // Cleanup is scheduled only when this completion leaves no tracked download.
        if (mDownloadTokens.isEmpty()) {
            // Clear temporary and partial files ten minutes after the last download completes
            mCleanUpQueue.postDelayed(10 * 60 * 1000, () -> {
                // The wipe runs on the file-system executor, the same executor the download layers
                // are given.
                mFileSystemExecutor.execute(() -> {
                    // Rechecked at run time because a download may have started during the
                    // ten-minute wait.
                    if (!mDownloadTokens.isEmpty()) {
                        return;
                    }
                    deleteFolderContent(mTempDir);
                    deleteFolderContent(mPartialDownloadDir);
                });
            });
        }
    }

    /**
     * Adds a token before starting, and the completion callback passed to Download removes it
     * again through onCompleteDownload.
     */
    private Download startDownload(ManifestProvider manifestProvider, String filesDestinationFolderPath, Download.DownloadDelegate delegate, boolean prioritized) {
        DownloadSession session = new DownloadSession(mDeduplicationDownloader, filesDestinationFolderPath, prioritized);
        UUID downloadToken =  UUID.randomUUID();
        mDownloadTokens.add(downloadToken);
        Download download = new Download(manifestProvider, session, () -> onCompleteDownload(downloadToken));
        download.start(delegate);
        return download;
    }

    /**
     * Wraps an already built manifest, so nothing is fetched for the manifest itself. On start it
     * is registered as ephemeral for the destination folder and reported complete with success
     * true.
     */
    public Download startDownloadingManifest(final Manifest manifest, String filesDestinationFolderPath, Download.DownloadDelegate delegate, boolean prioritized) {
        ManifestDelegateProvider.Delegate manifestDownloadDelegate = new ManifestDelegateProvider.Delegate() {
            private boolean mCancelled;

            @Override
            public void cancel() {
                // Only checked when start runs; a cancel after start has no effect on this step.
                mCancelled = true;
            }

            @Override
            public void start(ManifestProvider.Completion completion) {
                if (mCancelled) {
                    return; // Cancelled: completion is not called
                }

                mRegistry.registerEphemeralManifest(manifest, filesDestinationFolderPath);
                completion.onComplete(manifest, true);
            }
        };

        return startDownload(new ManifestDelegateProvider(manifestDownloadDelegate), filesDestinationFolderPath, delegate, prioritized);
    }

    /**
     * Same as the five-argument form with prioritized false.
     */
    public Download startDownloadingManifest(final Manifest manifest, String filesDestinationFolderPath, Download.DownloadDelegate delegate) {
        return startDownloadingManifest(manifest, filesDestinationFolderPath, delegate, false);
    }

    /**
     * Downloads the manifest from url into a random temp path, and ManifestDownload then handles
     * it with manifestFilePath. Returns null, with no token added and no Download created, when
     * the factory yields no download.
     */
    public Download startDownloadingManifest(String url, final String manifestFilePath, final String filesDestinationFolderPath, Download.DownloadDelegate delegate, boolean prioritized) {
        IFileDownload manifestFileDownload = getFileDownloadFactory().getFileDownload(url, new File(mTempDir, UUID.randomUUID().toString()).getAbsolutePath(), prioritized);
        if (manifestFileDownload == null) {
            return null;
        }

        final ManifestDownload manifestDownload = new ManifestDownload(manifestFileDownload, url, manifestFilePath, mFileSystemExecutor, mCallbackQueue);
        ManifestProvider manifestProvider = new ManifestProvider() {
            @Override
            public void cancel() {
                manifestDownload.cancel();
            }

            @Override
            public void start(Completion completion) {
                manifestDownload.start((manifest, success) -> {
                    // Only a successful manifest is registered from manifestFilePath, but
                    // completion is called in both cases with the same success flag.
                    if (success) {
                        mRegistry.registerManifestFromPath(manifestFilePath, filesDestinationFolderPath);
                    }
                    completion.onComplete(manifest, success);
                });
            }
        };

        return startDownload(manifestProvider, filesDestinationFolderPath, delegate, prioritized);
    }

    /**
     * Same as the five-argument form with prioritized false.
     */
    public Download startDownloadingManifest(String url, final String manifestFilePath, final String filesDestinationFolderPath, Download.DownloadDelegate delegate) {
        return startDownloadingManifest(url, manifestFilePath, filesDestinationFolderPath, delegate, false);
    }


    /**
     * Takes every collaborator from the caller and follows the same setup order as the other
     * constructor.
     */
    public Fetch(File baseDir, File tempDir, IAppdataNetworking appdataNetworking, Executor fileSystemExecutor,
                 RunnableQueue callbackQueue, RunnableQueue backgroundQueue, RunnableQueue cleanUpQueue, IFileDownloadFactory downloadFactory) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
        mBackgroundQueue = backgroundQueue;
        mCleanUpQueue = cleanUpQueue;
        // Must be set before initDownloaders, or the download chain would be built on a default
        // FileDownloadFactory instead of downloadFactory.
        mFileDownloadFactory = downloadFactory;

        initFolders();
        initDownloaders();
    }

}
