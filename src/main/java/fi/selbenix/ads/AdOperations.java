/*
 * Loads, copies and deletes ad packages on disk. The main thread keeps the state in AdStates and
 * the deferred-copy list, and a low-priority handler thread does the file work. A load request
 * copies the directory of an ad already stored for the same URL. If that source is still
 * downloading, the copy is deferred; otherwise the zip is queued on the download queue. Download
 * callbacks assert the main thread, unzipping runs in the background, and each result is posted
 * back to the main thread. There the state is updated, the manager is notified and the next
 * deferred ad is resumed. deleteContainer polls until no copy reads from that container.
 */
package fi.selbenix.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Unzip;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AdOperations {

    private final AdManager          mAdManager;
    private final IUrlDownloadQueue  mDownloadQueue;
    private final Handler            mBackgroundThreadHandler;
    private final Handler            mMainThreadHandler;
    private final AdStates           mAdStates;
    /**
     * Source container of the most recently started copy, or null when no copy is pending. It is
     * volatile because waitUntilContainerIsFree reads it without the lock, while the writes happen
     * under the lock on the main and background threads.
     */
    private volatile File            mBlockingContainerDir;
    /**
     * Number of copies started but not finished, guarded by the lock on this. Example: copies from
     * A then B overlap, so the count is 2 and the blocking dir is B. After one finishes the count
     * is 1 and B stays set; the field clears only at zero.
     */
    private       int                mPendingCopyCount;
    /**
     * New ads whose copy source was still downloading, in arrival order. Touched only from
     * main-thread code paths.
     */
    private final List<Ad>           mDeferredCopyAds = new ArrayList<>();

    public AdOperations( AdManager adManager, AdStates adStates, IUrlDownloadQueue downloadQueue ){
        mAdManager = adManager;
        HandlerThread handlerThread = new HandlerThread( "fi.selbenix.ads.adoperations" );
        handlerThread.start();
        mBackgroundThreadHandler = new Handler( handlerThread.getLooper() );
        // Posted so the priority change runs on the handler thread itself, since setThreadPriority
        // without a thread id affects the caller.
        mBackgroundThreadHandler.post( new Runnable(){
            @Override
            public void run(){
                android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_BACKGROUND );
            }
        } );

        mAdStates          = adStates;
        mDownloadQueue     = downloadQueue;
        mMainThreadHandler = new Handler( Looper.getMainLooper() );
    }

    /**
     * Called only for a download judged successful. Every outcome ends with checkForDeferredAds on
     * the main thread, so an ad waiting on this download gets its turn.
     */
    private void adDownloaded( final Ad ad, final URLDownload download ){
        Log.debug( "Downloaded file with length: " + download.getReceivedTotalLength() );
        mBackgroundThreadHandler.post( new Runnable(){
            @Override
            public void run(){
                final File destinationFile = download.getDestinationFile();
                if( destinationFile == null ){
                    Log.error( "Destination file is null!" );
                    mMainThreadHandler.post( new Runnable(){
                        @Override
                        public void run(){
                            mAdStates.removeAd( ad.getIdentifier(), ad.getContainerDir() );
                            mAdManager.postOnLoadFailed( ad.getIdentifier(), ad.getContainerDir() );
                            checkForDeferredAds();
                        }
                    } );
                    return;
                }
                // Extraction and moving happen on the background thread; only the boolean result
                // crosses back.
                final boolean unzippedSuccessfully = unzipAd( destinationFile, ad );
                // State changes and manager callbacks are posted to the main thread, matching the
                // main-thread assertions on the other AdStates users.
                mMainThreadHandler.post( new Runnable(){
                    @Override
                    public void run(){
                        if( unzippedSuccessfully ){
                            mAdStates.setState( Ad.State.EXISTS, ad.getIdentifier(), ad.getContainerDir() );
                            mAdManager.postOnLoaded( ad.getIdentifier(), ad.getContainerDir() );
                        } else {
                            Log.error( "Unzip failed for ad '" + ad + "'." );
                            mAdStates.removeAd( ad.getIdentifier(), ad.getContainerDir() );
                            mAdManager.postOnLoadFailed( ad.getIdentifier(), ad.getContainerDir() );
                        }
                        checkForDeferredAds();
                    }
                } );
            }
        } );
    }

    /**
     * An ad counts as deleted when AdStates no longer holds it under its identifier and container,
     * or holds it as DELETED. Both cases arise after performDeleteAd or a failed load.
     */
    private boolean adHasBeenDeleted( Ad ad ){
        Ad existingAd = mAdStates.getAd( ad.getIdentifier(), ad.getContainerDir() );
        return ( existingAd == null || existingAd.getState() == Ad.State.DELETED );
    }

    private boolean cancelDownloadIfNeeded( URLDownload download, Ad ad ){
        if( adHasBeenDeleted( ad ) ){
            Log.debug( "Ad no longer exists." );
            download.cancel();
            return true;
        }
        return false;
    }

    /**
     * Pops the oldest deferred ad, skipping deleted ones by recursion until one is found or the
     * list is empty. Only that one ad is resumed; the rest wait for its completion to call this
     * again. Re-entering loadAd may copy it now, or defer it again at the end of the list.
     */
    private void checkForDeferredAds(){
        if( mDeferredCopyAds.size() == 0 ){
            return;
        }
        Log.debug( "Deferred ads exist." );
        Ad nextAd = mDeferredCopyAds.remove( 0 );
        if( adHasBeenDeleted( nextAd ) ){
            checkForDeferredAds();
            return;
        }
        loadAd( nextAd );
    }

    private void copyExistingAd( final Ad adToCopy, final Ad newAd ){
        // The count and blocking dir are set before the copy is posted, so a concurrent
        // deleteContainer already sees the source container as busy.
        synchronized( this ){
            mPendingCopyCount++;
            mBlockingContainerDir = adToCopy.getContainerDir();
        }
        Log.debug( "Copying ad '" + adToCopy.getIdentifier() + "' to '" + newAd.getIdentifier() + "'..." );
        // Setting COPYING makes isLoadingAd report true and stops loadAd from starting a second
        // operation for this ad.
        mAdStates.setState( Ad.State.COPYING, newAd.getIdentifier(), newAd.getContainerDir() );
        mAdManager.postOnLocalCopyStarted( newAd.getIdentifier(), newAd.getContainerDir() );
        mBackgroundThreadHandler.post( new Runnable(){
            @Override
            public void run(){
                final boolean copiedSuccessfully = performAdCopy( adToCopy, newAd );
                // Decremented under the same lock as the increment; the blocking dir is cleared
                // only when no copy remains.
                synchronized( AdOperations.this ){
                    if( --mPendingCopyCount == 0 ){
                        mBlockingContainerDir = null;
                    }
                }
                mMainThreadHandler.post( new Runnable(){
                    @Override
                    public void run(){
                        // If the ad was deleted during the copy, no state change or callback is
                        // made. The queue still advances.
                        if( adHasBeenDeleted( newAd ) ){
                            checkForDeferredAds();
                            return;
                        }
                        if( copiedSuccessfully ){
                            mAdStates.setState( Ad.State.EXISTS, newAd.getIdentifier(), newAd.getContainerDir() );
                            mAdManager.postOnLoaded( newAd.getIdentifier(), newAd.getContainerDir() );
                        } else {
                            Log.error( "Local copy failed for ad '" + newAd + "'." );
                            // A failed copy resets the ad to NEW rather than removing it, so a
                            // later loadAd finds it and downloads instead.
                            mAdStates.setState( Ad.State.NEW, newAd.getIdentifier(), newAd.getContainerDir() );
                            mAdManager.postOnLoadFailed( newAd.getIdentifier(), newAd.getContainerDir() );
                        }
                        checkForDeferredAds();
                    }
                } );
            }
        } );
    }

    /**
     * Registers the ad in AdStates at once, so lookups made before any disk work already see it.
     */
    private Ad createNewAd( String identifier, URL url, long expectedContentLength, File containerDir ){
        Ad newAd = new Ad( identifier, url, containerDir, mAdManager );
        newAd.setByteSize( expectedContentLength );
        mAdStates.add( newAd );
        return newAd;
    }

    /**
     * DOWNLOADING is set first, so any loadAd for the same URL that arrives meanwhile is deferred
     * instead of starting a copy. If the temp dir cannot be created, the ad is dropped and the
     * deferred queue is not advanced.
     */
    private void downloadAd( final Ad ad ){
        mAdStates.setState( Ad.State.DOWNLOADING, ad.getIdentifier(), ad.getContainerDir() );
        File adTempDir = ad.getTempDir();
        if( !adTempDir.exists() ){
            if( !adTempDir.mkdirs() ){
                Log.error( "Could not create temp directory: " + adTempDir.getAbsolutePath() );
                mAdStates.removeAd( ad.getIdentifier(), ad.getContainerDir() );
                mAdManager.postOnLoadFailed( ad.getIdentifier(), ad.getContainerDir() );
                return;
            }
        }
        // The archive is named after the identifier, for example identifier banner gives
        // tempDir/banner.zip.
        File destinationFile = new File( ad.getTempDir(), ad.getIdentifier() + ".zip" );
        URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToFile( ad.getRemoteURL(), destinationFile );

        download.setListener( new URLDownload.Listener(){
            // One listener per download, so this flag tracks completion of this download only.
            private boolean mDownloadCompleted = false;

            @Override
            public void onCompletion( URLDownload download, boolean completedNormally, Exception exception ){
                // Ignore repeated completion events for the same download.
                if( mDownloadCompleted ){
                    return;
                }
                mDownloadCompleted = true;
                onAdDownloadCompletion( download, completedNormally, ad );
            }

            @Override
            public void onDownloadProgress( URLDownload download ){
                onAdDownloadProgress( download, ad );
            }

            @Override
            public void onStart( URLDownload download ){
                onAdDownloadStart( download, ad );
            }
        } );
        mDownloadQueue.queueDownload( download );
    }

    private void onAdDownloadCompletion( URLDownload download, boolean completedNormally, Ad ad ){
        Assertions.assertMainThread();
        // A deleted ad still runs the checks below but always ends in the failure branch. Its
        // archive is removed first.
        boolean canceled = adHasBeenDeleted( ad );
        if( canceled ){
            Log.debug( "Ad no longer exists." );
            File archive = download.getDestinationFile();
            if( archive == null || !archive.delete() ){
                Log.warn( "Could not delete ad package." );
            }
        }
        // The size check is skipped when no size was given (byte size zero or less). Example:
        // expected 5000 and received 4999 fails; expected 0 passes with any length.
        boolean sizeAccurate = ( ad.getByteSize() <= 0 || download.getReceivedTotalLength() == ad.getByteSize() );
        // 206 Partial Content is accepted alongside 200.
        boolean statusIsValid = ( ( download.getHttpStatusCode() == 200 ) || ( download.getHttpStatusCode() == 206 ) );
        boolean success = ( completedNormally && statusIsValid && sizeAccurate );
        if( success && !canceled ){
            adDownloaded( ad, download );
        } else {
            Log.error( "Download from URL '" + download.getURL() + "' failed for ad '" + ad + "'." );
            mAdStates.removeAd( ad.getIdentifier(), ad.getContainerDir() );
            mAdManager.postOnLoadFailed( ad.getIdentifier(), ad.getContainerDir() );
            checkForDeferredAds();
        }
    }

    /**
     * Cancels and reports failure if the ad was deleted mid-download; otherwise reports progress.
     */
    private void onAdDownloadProgress( URLDownload download, Ad ad ){
        Assertions.assertMainThread();
        if( cancelDownloadIfNeeded( download, ad ) ){
            mAdManager.postOnLoadFailed( ad.getIdentifier(), ad.getContainerDir() );
            return;
        }
        // The total falls back from the ad's byte size to the server's expected length, then to -1
        // for unknown. Example: 0 and then 0 gives -1.
        long totalLength = ad.getByteSize();
        if( totalLength <= 0 ){
            totalLength = download.getExpectedTotalContentLength();
        }
        if( totalLength <= 0 ){
            totalLength = -1;
        }
        mAdManager.postOnDownloadProgress( ad.getIdentifier(), ad.getContainerDir(), download.getReceivedTotalLength(), totalLength );
    }

    private void onAdDownloadStart( URLDownload download, Ad ad ){
        Assertions.assertMainThread();
        if( cancelDownloadIfNeeded( download, ad ) ){
            mAdManager.postOnLoadFailed( ad.getIdentifier(), ad.getContainerDir() );
            return;
        }
        mAdManager.postOnDownloadStarted( ad.getIdentifier(), ad.getContainerDir() );
    }

    /**
     * Copies the whole ad directory. On failure the partly written target is deleted so no half
     * copy remains.
     */
    private static boolean performAdCopy( Ad adToCopy, Ad newAd ){
        Assertions.assertNotMainThread();
        boolean success = true;
        if( !Helpers.copyDirectory( adToCopy.getDir(), newAd.getDir() ) ){
            Log.error( "Error while copying '" + adToCopy.getDir().getPath() + "' to '" + newAd.getDir().getPath() + "', deleting target." );
            if( !Helpers.deleteDirectory( newAd.getDir() ) ){
                Log.error( "Could not delete '" + newAd.getDir().getPath() + "'." );
            }
            success = false;
        }
        return success;
    }

    /**
     * The ad leaves AdStates immediately, so running downloads and copies see it as deleted
     * through adHasBeenDeleted. The disk removal is queued on the background looper after any
     * earlier background tasks.
     */
    private void performDeleteAd( final String identifier, final File containerDir ){
        Log.debug( "Deleting ad '" + identifier + "' from container: " + containerDir.getPath() );
        mAdStates.removeAd( identifier, containerDir );
        mBackgroundThreadHandler.post( new Runnable(){
            @Override
            public void run(){
                File adDir = new File( containerDir, identifier );
                if( !adDir.exists() ){
                    Log.warn( "No ad with identifier '" + identifier + "' found in container: " + containerDir.getPath() );
                    return;
                }
                if( Helpers.deleteDirectory( adDir ) ){
                    Log.debug( "Ad '" + identifier + "' deleted." );
                } else {
                    Log.error( "Could not delete " + adDir.getPath() );
                }
            }
        } );
    }

    /**
     * Extracts to tempDir/identifier, deletes the zip and copies MRAID into the temp dir. It then
     * replaces any existing container/identifier directory and renames the extracted directory
     * into place. Failures deleting the zip, copying MRAID or removing the old directory are only
     * logged. Only extraction, parent creation and the rename decide the result.
     */
    private boolean unzipAd( File zipFile, Ad newAd ){
        Assertions.assertNotMainThread();
        final File unzippedDir = new File( newAd.getTempDir(), newAd.getIdentifier() );
        Unzip extractor = new Unzip();
        if( !extractor.extract( zipFile, unzippedDir ) ){
            Log.error( "Unzipping of ad failed: " + zipFile );
            return false;
        }
        if( !zipFile.delete() ){
            Log.error( "Could not delete file: " + zipFile.getName() );
        }
        if( !mAdManager.copyMraid( newAd.getIdentifier(), newAd.getTempDir() ) ){
            Log.error( "Could not copy MRAID to " + newAd.getTempDir().getPath() );
        }
        File newLocation = new File( newAd.getContainerDir(), newAd.getIdentifier() );
        if( newLocation.exists() ){
            Log.debug( "Ad directory already exists, deleting." );
            if( !Helpers.deleteDirectory( newLocation ) ){
                Log.error( "Could not delete directory: " + newLocation.getName() );
            }
        }
        if( !newLocation.getParentFile().exists() ){
            Log.debug( "trying to rename to dir where parent dir does not exist, creating: " + newLocation.getParentFile() );
            if( !newLocation.getParentFile().mkdirs() ){
                Log.error( "Could not create parent dir." );
                return false;
            }
        }
        // If the rename fails, the extracted directory stays under the temp dir.
        if( unzippedDir.renameTo( newLocation ) ){
            return true;
        } else {
            Log.error( "Could not move ad from temp to container, failed to rename directory: " + unzippedDir + " to: " + newLocation );
            return false;
        }
    }

    private void verifyAllAds(){
        Log.error( "Ad state mismatch! Verifying all ad states. This has likely happened because a container " +
                   "directory has been deleted without calling deleteContainer()." );
        mAdStates.verifyAllAds();
    }

    /**
     * Polls every 100 ms until no pending copy reads from containerDir, blocking the calling
     * thread with no timeout. An interrupt is logged and polling continues.
     */
    private void waitUntilContainerIsFree( File containerDir ){
        while( true ){
            // Read once, the field is cleared from the background thread.
            File blockingContainerDir = mBlockingContainerDir;
            if( blockingContainerDir == null || !blockingContainerDir.equals( containerDir ) ){
                return;
            }
            try {
                Thread.sleep( 100 );
            } catch( InterruptedException exception ){
                Log.error( exception );
            }
        }
    }

    public void deleteAd( final String identifier, final File containerDir ){
        Assertions.assertMainThread();
        performDeleteAd( identifier, containerDir );
    }

    /**
     * Has no main-thread assertion. It waits before removing the container from AdStates so a copy
     * in progress keeps reading its source.
     */
    public void deleteContainer( final File containerDir ){
        waitUntilContainerIsFree( containerDir );
        mAdStates.removeContainer( containerDir );
    }

    /**
     * Returns an ad only when it is in EXISTS state and its directory is present. A missing
     * directory means AdStates and disk disagree, so all ads are re-verified and null is returned.
     */
    public Ad getAd( String identifier, File containerDir ){
        Assertions.assertMainThread();
        Ad ad = mAdStates.getAd( identifier, containerDir );
        if( ad == null ){
            Log.debug( "Ad does not exist." );
            return null;
        }
        if( ad.getState() != Ad.State.EXISTS ){
            Log.debug( "Ad does not exist on disk yet or has been deleted." );
            return null;
        }
        if( !ad.getDir().exists() ){
            verifyAllAds();
            return null;
        }
        return ad;
    }

    public boolean isLoadingAd( String identifier, File containerDir ){
        Ad.State state = mAdStates.getState( identifier, containerDir );
        boolean adExists  = ( state != null );
        boolean adLoading = ( state == Ad.State.DOWNLOADING ||
                              state == Ad.State.COPYING );
        return ( adExists && adLoading );
    }

    /**
     * Must run on the main thread. The deferred-copy list and AdStates are used here without
     * locks.
     */
    public void loadAd( final String identifier, final URL url, final long expectedContentLength, final File containerDir ){
        Assertions.assertMainThread();
        Log.debug( "Requesting load for ad '" + identifier + "', url '" + url + "', containerDir '" + containerDir.getAbsolutePath() + "'." );
        // If AdStates returns another ad with this URL, its files are reused by copying instead of
        // downloading again.
        Ad existingAd = mAdStates.getExistingAdWithUrlIgnoringDetails( url, identifier, containerDir );
        if( existingAd != null ){
            Ad newAd = createNewAd( identifier, url, expectedContentLength, containerDir );
            // A source still downloading cannot be copied yet. The new ad waits in the deferred
            // list until some load finishes.
            if( existingAd.getState() == Ad.State.DOWNLOADING ){
                Log.debug( "Ad is still downloading, deferring copy." );
                mDeferredCopyAds.add( newAd );
            } else {
                copyExistingAd( existingAd, newAd );
            }
        } else {
            Ad ad = mAdStates.getAd( identifier, containerDir );
            if( ad == null ){
                ad = createNewAd( identifier, url, expectedContentLength, containerDir );
            } else if( !ad.getRemoteURL().equals( url ) ){
                Log.debug( "URL for ad '" + identifier + "' has changed, deleting and re-downloading." );
                performDeleteAd( identifier, containerDir );
                ad = createNewAd( identifier, url, expectedContentLength, containerDir );
            }
            mAdManager.postOnLoadStarted( ad.getIdentifier(), ad.getContainerDir() );
            if( ad.isOrWillBeAvailableOnDisk() ){
                // Only an EXISTS ad whose directory is present is reported loaded at once. Other
                // states leave the running operation to report.
                if( ad.getState() == Ad.State.EXISTS ){
                    if( ad.getDir().exists() ){
                        mAdManager.postOnLoaded( ad.getIdentifier(), ad.getContainerDir() );
                    } else {
                        // The state says EXISTS but the directory is gone, so everything is
                        // re-verified and the ad is downloaded again.
                        verifyAllAds();
                        downloadAd( ad );
                    }
                } else {
                    Log.debug( "Ad is already downloading or copying." );
                }
            } else {
                downloadAd( ad );
            }
        }
    }

     /**
      * Used for deferred ads; resumes the request with the stored URL, byte size and container.
      */
     private void loadAd( Ad ad ){
        loadAd( ad.getIdentifier(), ad.getRemoteURL(), ad.getByteSize(), ad.getContainerDir() );
    }
}
