/*
 * Serves as the public entry point of an ad library: it builds and wires the download queues,
 * MRAID files, analytics uploader, persisted parameter store and event processor, and answers
 * queries about loaded ads. The constructor must run on the main thread and does the wiring
 * synchronously, but ad state loading finishes asynchronously. When it finishes, mAdOperations is
 * set and the volatile mInitializationDone flag is raised; most public methods poll that flag
 * through waitForInit before using it. Load and download progress, and slot ad availability, are
 * reposted onto the main thread to registered listeners, which are iterated as copies. Slot ads
 * are started lazily, and app foreground and background transitions refresh content and pause or
 * resume analytics.
 */
package fi.selbenix.ads;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.EventStorePlugin;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.AsyncTaskRunner;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration") // This class is part of public API.
public class AdManager extends AdManagerInternal implements AdLoading, AdManagerListening, ApplicationLifecycle.Callbacks, SlotAds, SlotAdManager.Listener {

    /**
     * Callbacks for slot ads; both are delivered on the main thread by postAdAvailable and
     * postAllAdsDownloaded, after SlotAdManager reports through onAdAvailable and
     * onAllAdsComplete.
     */
    public interface SlotListener {
        void onAdAvailable(SlotAdFlight slotAdFlight, String userInfo);

        void onAllAdsDownloaded();
    }

    /**
     * All callbacks have empty default bodies, so a subclass overrides only the events it needs;
     * every event is identified by the ad identifier plus its container directory and is delivered
     * on the main thread.
     */
    public static abstract class PersistentListener {
        public void onLoadStarted(String identifier, File containerDir)  {}
        public void onDownloadStarted(String identifier, File containerDir)  {}
        public void onDownloadProgress(String identifier, File containerDir, long downloadedBytes, long expectedBytes)  {}
        public void onLoadFailed(String identifier, File containerDir)  {}
        public void onLoaded(String identifier, File containerDir)  {}
        public void onLocalCopyStarted(String identifier, File containerDir)  {}
    }

    // The constructor for testing, generating an AdManager that does not do anything.
    public AdManager(boolean isDownloadingSlotAds) {
        mAppdataNetworking = null;
        mAdPackagesDownloadQueue = null;
        mBaseDir = null;
        mApplication = null;
        mApplicationIdentifier = null;
        mAnalyticsUploader = null;
        mEventProcessor = null;
        mConnectivityManager = null;
        mMraidManager = null;
        mMraidFiles = null;
        mGlobalParametersStore = null;
        mApplicationLifecycle = null;
        mAdInventoryAnalytics = null;
        mNativeRequestQueue = null;
        mTesting_isDownloadingSlotAds = isDownloadingSlotAds;
        BASE_URL_STRING = null;
    }

    // Deletes data left at the other storage location.
    private static void checkForExistingDataAndDeleteIfNeeded(final Application application, final String applicationIdentifier, final StorageOption dataDirLocation) {

        // Deletion runs on a background runner, so create() returns without waiting for it, and an
        // exception thrown in here never reaches the caller.
        AsyncTaskRunner.execute(new Runnable() {
            public void run() {
                StorageOption oldDataDirLocation;
                // The location to clear is the opposite of the chosen one; with INTERNAL chosen
                // and no SD card there is no other location, so nothing is deleted.
                if (dataDirLocation == StorageOption.INTERNAL) {

                    File sdData = StorageOption.sdCardFilesDir(application);
                    if (sdData == null) {
                        Log.debug("No SD card in device.");
                        return;
                    } else {
                        oldDataDirLocation = StorageOption.EXTERNAL;
                    }

                } else if (dataDirLocation == StorageOption.EXTERNAL) {
                    oldDataDirLocation = StorageOption.INTERNAL;
                } else {
                    throw new IllegalArgumentException("Invalid data dir location");
                }

                // Example: chosen EXTERNAL gives old INTERNAL, so the directory checked is the app
                // files dir plus "RichieAds-" and the identifier.
                File oldBaseDir = baseDirForStorageOption(application, applicationIdentifier, oldDataDirLocation);
                if (!oldBaseDir.exists()) {
                    return; // No previous data to delete.
                }

                Log.debug("Old data dir found at '" + oldBaseDir + "', deleting...");
                boolean success = Helpers.deleteDirectory(oldBaseDir);

                if (success) {
                    Log.debug("Old data deleted successfully.");
                } else {
                    Log.debug("Deleting old data failed.");
                }
            }
        });

    }

    /**
     * Embedded in the selector script, etag and state file names (for example "adselectorv2.js"),
     * so changing it makes the code read and write a fresh set of files instead of older ones.
     */
    private static final int AD_SELECTOR_VERSION = 2;

    private final IAppdataNetworking mAppdataNetworking;
    private final Application mApplication;
    private final File mBaseDir;
    private final String mApplicationIdentifier;
    private final IUrlDownloadQueue mAdPackagesDownloadQueue;

    /**
     * One worker thread shared by MraidManager, AnalyticsUploader, KeyValueStore and SlotAdFiles
     * and exposed through getExecutor, so work submitted by all of them runs one task at a time in
     * submission order.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    private final ApplicationLifecycle mApplicationLifecycle;

    private final AnalyticsUploader mAnalyticsUploader;
    private final MraidManager mMraidManager;
    private final MraidFiles mMraidFiles;
    private final RichieMraidEventProcessor mEventProcessor;
    private final ConnectivityManager mConnectivityManager;
    /**
     * Not final because it is assigned only in the ad state completion callback; it is null until
     * then, which is why the ad methods check it after waitForInit.
     */
    private AdOperations mAdOperations;
    private final AdStates mAdStates = new AdStates();
    private final AdInventoryAnalytics mAdInventoryAnalytics;
    private final KeyValueStore mGlobalParametersStore;
    private final IUrlDownloadQueue mNativeRequestQueue;

    /**
     * Both listener lists are changed only on the main thread (asserted in add and remove) and
     * read only through copies inside main-thread runnables.
     */
    private final List<PersistentListener> mPersistentListeners = new ArrayList<>();
    private final List<SlotListener> mSlotListeners = new ArrayList<>();
    /**
     * Bound to the main looper; every listener notification in this class goes through it.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    // The appdata server's address is a setting (R.string.ads_appdata_base_url).
    private final String BASE_URL_STRING;

    private void initializeAdOperations() {
        Log.debug("Initializing ad states...");

        // The completion callback creates AdOperations before setting the volatile flag; that
        // order lets a thread that sees the flag as true also see the assigned mAdOperations.
        mAdStates.startManager(mBaseDir, this, () -> {
            Log.debug("AdStates loading completed.");
            mAdOperations = new AdOperations(AdManager.this, mAdStates, mAdPackagesDownloadQueue);
            mInitializationDone = true;
            Log.debug("Init completed");
        });
    }

    /**
     * Written once by the completion callback and read in the polling loop of waitForInit;
     * volatile so the loop on another thread sees the change.
     */
    private volatile boolean mInitializationDone;

    /**
     * Each public overload fills in one default (INTERNAL storage, ad inventory analytics enabled)
     * and delegates down to the private create that takes the networking object.
     */
    public static AdManager create(final Application application, final String applicationIdentifier) {
        return create(application, applicationIdentifier, StorageOption.INTERNAL);
    }

    public static AdManager create(final Application application, final String applicationIdentifier, boolean isAdInventoryAnalyticsEnabled) {
        return create(application, applicationIdentifier, StorageOption.INTERNAL, isAdInventoryAnalyticsEnabled);
    }

    public static AdManager create(final Application application, final String applicationIdentifier, final StorageOption dataDirLocation) {
        return create(application, applicationIdentifier, dataDirLocation, true);
    }

    public static AdManager create(final Application application, final String applicationIdentifier, final StorageOption dataDirLocation, boolean isAdInventoryAnalyticsEnabled) {
        return create(application, applicationIdentifier, dataDirLocation, new AppdataNetworking(application), isAdInventoryAnalyticsEnabled);
    }

    private static AdManager create(Application application, String applicationIdentifier, StorageOption dataDirLocation, IAppdataNetworking appdataNetworking, boolean isAdInventoryAnalyticsEnabled) {
        // The deletion task is queued before the base directory is resolved, so for EXTERNAL
        // without an SD card the task is still queued even though the next line throws
        // IllegalArgumentException.
        checkForExistingDataAndDeleteIfNeeded(application, applicationIdentifier, dataDirLocation);
        AdManager instance = new AdManager(application, applicationIdentifier, baseDirForStorageOption(application, applicationIdentifier, dataDirLocation), appdataNetworking, isAdInventoryAnalyticsEnabled);
        return instance;
    }

    /**
     * Throws IllegalArgumentException for a null or empty identifier and IllegalStateException
     * when the INTERNET or ACCESS_NETWORK_STATE permission is not granted; the base URL string
     * resource is read before these checks.
     */
    public AdManager(Application application, String applicationIdentifier, File baseDir, IAppdataNetworking appdataNetworking, boolean isAdInventoryAnalyticsEnabled) {
        System.out.println("Richie Ads version 202108010");

        mAppdataNetworking = appdataNetworking;
        BASE_URL_STRING = application.getString(fi.kymensanomat.android.R.string.ads_appdata_base_url);

        Assertions.assertMainThread();

        if (TextUtils.isEmpty(applicationIdentifier)) throw new IllegalArgumentException("Invalid application identifier.");
        if (application.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Richie requires permission '" + Manifest.permission.INTERNET + "'.");
        }
        if (application.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Richie requires permission '" + Manifest.permission.ACCESS_NETWORK_STATE + "'.");
        }

        Log.debug("Starting Richie with application id '" + applicationIdentifier + "'.");

        // Migration runs before configureDirectories; if the base directory were created first,
        // migrateLegacyDataDir would find it existing and skip moving the legacy data.
        migrateLegacyDataDir(application, baseDir);

        mApplication = application;
        mApplicationIdentifier = applicationIdentifier;
        mBaseDir = baseDir;

        // Registers this instance for app transitions, which arrive as onAppToBackground and
        // onAppToForeground.
        mApplicationLifecycle = new ApplicationLifecycle(application, this);
        mAdPackagesDownloadQueue = new URLDownloadQueue("fi.selbenix.ads.AdManager.packages", application, appdataNetworking);

        configureDirectories();
        // Ad state loading starts here, before the MRAID, analytics and parameter store fields
        // below are assigned.
        initializeAdOperations();

        mMraidFiles = new MraidFiles(baseDir, "202108010", ".mraid.js");
        mMraidManager = new MraidManager(BASE_URL_STRING, "202108010", baseDir, mExecutor, appdataNetworking, mMraidFiles);
        // The token endpoint is the base URL with "analytics-upload/v1/new-token" appended, so the
        // base URL string must end with a separator.
        AnalyticsUserTokenDownloader analyticsUserTokenDownloader = new AnalyticsUserTokenDownloader(BASE_URL_STRING + "analytics-upload/v1/new-token", appdataNetworking);

        new File(baseDir, "analyticscache.json");

        NormalClock clock = new NormalClock();

        final EventStorePlugin[] plugins;
        // With ad inventory analytics enabled the uploader gets two plugins (the networking plugin
        // and the inventory analytics); otherwise only the networking plugin, and
        // mAdInventoryAnalytics stays null, which several methods check for.
        if (isAdInventoryAnalyticsEnabled) {
            mAdInventoryAnalytics = new AdInventoryAnalytics(new AdInventoryAnalytics.SessionIdGenerator() {
                @Override
                public String generateSessionId() {
                    // Each session gets a fresh random UUID string as its identifier.
                    return UUID.randomUUID().toString();
                }
            }, clock);

            plugins = new EventStorePlugin[] { appdataNetworking.getEventStorePlugin(), mAdInventoryAnalytics };

        } else {
            mAdInventoryAnalytics = null;
            plugins = new EventStorePlugin[] { appdataNetworking.getEventStorePlugin() };
        }

        // The uploader receives both the UI thread executor and the shared worker executor, posts
        // events to the base URL plus "analytics-upload/v2/events", and is started right away,
        // before any foreground callback.
        mAnalyticsUploader = new AnalyticsUploader(applicationIdentifier, analyticsUserTokenDownloader, UiThreadExecutor.INSTANCE, mExecutor, BASE_URL_STRING + "analytics-upload/v2/events", appdataNetworking, plugins);
        mAnalyticsUploader.start(application);

        File mGlobalParametersFile = new File(baseDir, "persisted_ad_parameters.json");
        // Parameters persist in a JSON file in the base directory and use the shared worker
        // executor and the same clock as the analytics.
        mGlobalParametersStore = new KeyValueStore(mGlobalParametersFile, mExecutor, clock);

        // A separate queue from the ad package queue, built without the networking object; it is
        // handed to the MRAID native request handler and exposed through getNativeRequestQueue.
        mNativeRequestQueue = new URLDownloadQueue("MRAID native request queue", application);
        MraidNativeRequest nativeRequest = new MraidNativeRequest(mNativeRequestQueue);

        mEventProcessor = new RichieMraidEventProcessor(mAnalyticsUploader, mGlobalParametersStore, nativeRequest);

        mConnectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Uses mkdir, not mkdirs, so creation fails when the parent directory is missing; a failure is
     * only logged and construction continues.
     */
    private void configureDirectories() {
        if (!mBaseDir.exists()) {
            Log.debug("Creating Richie directories...");
            if (!mBaseDir.mkdir()) {
                Log.warn("Could not create base directory!");
            }
        }
    }

    private File getFormCacheFile() {
        return new File(mBaseDir, "formcache.json");
    }

    // Only exists for backwards compatibility; used for migrating the old information to the new place.
    private static File getLegacyRichieDataDir(final Context applicationContext) {
        return new File(applicationContext.getCacheDir(), "RichieData");
    }

    /**
     * Example: base "files" and identifier "news" give "files/RichieAds-news"; the identifier
     * keeps data of different applications apart.
     */
    private static File getRichieAdsDataDir(final File baseDir, final String applicationIdentifier) {
        return new File(baseDir, "RichieAds-" + applicationIdentifier);
    }

    /**
     * INTERNAL maps under the app files directory and EXTERNAL under the SD card files directory;
     * EXTERNAL without an SD card throws IllegalArgumentException.
     */
    private static File baseDirForStorageOption(final Application application, final String applicationIdentifier, final StorageOption storageOption) {
        switch (storageOption) {
            case INTERNAL:
                return getRichieAdsDataDir(application.getFilesDir(), applicationIdentifier);

            case EXTERNAL:
                File sdCard = StorageOption.sdCardFilesDir(application);
                if (sdCard == null) {
                    throw new IllegalArgumentException("SD card not found");
                }

                return getRichieAdsDataDir(sdCard, applicationIdentifier);

            default:
                throw new IllegalArgumentException("Unknown storage option");
        }
    }

    /**
     * Moves the legacy cache directory to the new base directory only when the destination does
     * not yet exist, is not on the SD card, and legacy data exists; each skip case only logs.
     */
    private static void migrateLegacyDataDir(final Context applicationContext, final File mBaseDir) {

        if (mBaseDir.exists()) {
            Log.debug("Destination dir already exists, no need to migrate.");
            return;
        }

        File sdCardDir = StorageOption.sdCardFilesDir(applicationContext);
        if (sdCardDir != null && mBaseDir.getAbsolutePath().startsWith(sdCardDir.getAbsolutePath())) {
            Log.warn("Destination dir is on SD card, not migrating.");
            return;
        }

        File oldData = getLegacyRichieDataDir(applicationContext);
        if (!oldData.exists()) {
            Log.debug("Legacy data dir doesn't exist, no need to migrate.");
            return;
        }

        // A rename, not a copy: on success the legacy directory no longer exists under its old
        // path, and on failure nothing is moved and only an error is logged.
        boolean success = oldData.renameTo(mBaseDir);

        if (success) {
            // Runs only after a successful rename and gets both the old and new roots so that slot
            // ad container paths can be remapped.
            AdDiskMapper.migrateSlotAdContainerDirs(oldData, mBaseDir);
            Log.debug("Migration successful.");
        } else {
            Log.error("Could not move old data directory.");
        }

    }

    public static Rect getRectForDrawingPlaceholderImage(Bitmap placeholderImage, Rect landscapeTargetRectangle) {
        return PlaceholderImages.getRectForDrawingPlaceholderImage(placeholderImage, landscapeTargetRectangle);
    }

    public static Bitmap getPlaceholderImage(String adIdentifier, File containerDir, boolean usePortraitPlaceholder) {
        return PlaceholderImages.getPlaceholderImage(adIdentifier, containerDir, usePortraitPlaceholder);
    }

    public static Bitmap getPlaceholderImage(SlotAdFlight slotAdFlight, boolean usePortraitPlaceholder) {
        return getPlaceholderImage(slotAdFlight.getAd().getIdentifier(), slotAdFlight.getAd().getContainerDir(), usePortraitPlaceholder);
    }

    /**
     * Invalidates the analytics uploader and removes the whole base directory, including ad
     * states, MRAID files and the parameter file; this instance does not recreate them.
     */
    public void invalidate() {
        mAnalyticsUploader.invalidate();
        Helpers.deleteDirectory(mBaseDir);
    }

    /**
     * Delete everything Richie stores to a device.
     */
    public static void reset(Application application, StorageOption location, String applicationIdentifier) {
        Log.info("Deleting all Richie Ads content.");

        try {
            File rAdsDir = AdManager.baseDirForStorageOption(application, applicationIdentifier, location);
            boolean success = Helpers.deleteDirectory(rAdsDir);

            if (success) {
                Log.debug("Data dir deleted.");
            } else {
                Log.warn("Could not delete data dir.");
            }

            File rLegacyDir = AdManager.getLegacyRichieDataDir(application);
            success = Helpers.deleteDirectory(rLegacyDir);

            if (success) {
                Log.debug("Legacy data dir deleted.");
            } else {
                Log.warn("Could not delete legacy data dir.");
            }

            AnalyticsEventDatabaseHelper.deleteDatabase(application, applicationIdentifier);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public void getUserToken(IAnalyticsUserTokenDownloader.TokenListener listener) {
        // Waits for ad state loading even though the uploader itself was created synchronously in
        // the constructor.
        waitForInit();
        mAnalyticsUploader.getUserToken(listener);
    }

    @Override
    public Executor getExecutor() {
        return mExecutor;
    }

    @Override
    public List<String> getAdIdentifiers(File baseDir) {
        waitForInit();
        return mAdStates.getAdIdentifiers(baseDir);
    }

    @Override
    public boolean hasLoadedAd(String identifier, File containerDir) {
        waitForInit();
        Ad ad = mAdStates.getAd(identifier, containerDir);
        return (ad != null && ad.getState() == Ad.State.EXISTS && ad.getLocalIndex().exists());
    }

    @Override
    public void loadAd(String identifier, URL indexUrl, long indexUrlSize, File baseDir) {
        waitForInit();

        // After waitForInit returns this should already be set; the null guard turns an unexpected
        // state into a logged error and a no-op.
        if (mAdOperations == null) {
            // If one is here, something with Richie's initialization has gone wrong.
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }

        mAdOperations.loadAd(identifier, indexUrl, indexUrlSize, baseDir);
    }

    @Override
    public boolean isLoadingAd(String identifier, File containerDir) {
        waitForInit();

        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return false;
        }

        return mAdOperations.isLoadingAd(identifier, containerDir);
    }

    @Override
    public boolean isDownloadingSlotAds() {
        // The testing flag wins; otherwise false until slot ads are enabled and SlotAdManager
        // reports an active download.
        return mTesting_isDownloadingSlotAds || (mSlotAdManager != null && mSlotAdManager.isDownloadingAds());
    }

    @Override
    public Ad getAd(String identifier, File dir) {
        waitForInit();

        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return null;
        }

        return mAdOperations.getAd(identifier, dir);
    }

    @Override
    public void deleteAd(String identifier, File containerDir) {
        waitForInit();

        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }

        mAdOperations.deleteAd(identifier, containerDir);
    }

    @Override
    public void deleteContainer(File containerDir) {
        waitForInit();

        if (mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return;
        }

        mAdOperations.deleteContainer(containerDir);
    }

    /**
     * Callable from any thread; the listener list is copied when the runnable runs on the main
     * thread, so a listener added between posting and running also receives the event.
     */
    public void postOnDownloadProgress(final String identifier, final File containerDir, final long downloadedBytes, final long expectedBytes) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                for (PersistentListener persistentListener : getPersistentListenersCopy()) {
                    persistentListener.onDownloadProgress(identifier, containerDir, downloadedBytes, expectedBytes);
                }
            }
        });
    }

    public void postOnDownloadStarted(final String identifier, final File containerDir) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                for (PersistentListener persistentListener : getPersistentListenersCopy()) {
                    persistentListener.onDownloadStarted(identifier, containerDir);
                }
            }
        });
    }

    public void postOnLoadFailed(final String identifier, final File containerDir) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                for (PersistentListener persistentListener : getPersistentListenersCopy()) {
                    persistentListener.onLoadFailed(identifier, containerDir);
                }
            }
        });
    }

    public void postOnLoadStarted(final String identifier, final File containerDir) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                for (PersistentListener persistentListener : getPersistentListenersCopy()) {
                    persistentListener.onLoadStarted(identifier, containerDir);
                }
            }
        });
    }

    public void postOnLoaded(final String identifier, final File containerDir) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                for (PersistentListener persistentListener : getPersistentListenersCopy()) {
                    persistentListener.onLoaded(identifier, containerDir);
                }
            }
        });
    }

    public void postOnLocalCopyStarted(final String identifier, final File containerDir) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                for (PersistentListener persistentListener : getPersistentListenersCopy()) {
                    persistentListener.onLocalCopyStarted(identifier, containerDir);
                }
            }
        });
    }

    /**
     * Duplicates are allowed; a listener added twice gets every event twice, and each removal
     * drops only the first occurrence.
     */
    @Override
    public void addPersistentListener(PersistentListener persistentListener) {
        Assertions.assertMainThread();
        mPersistentListeners.add(persistentListener);
    }

    @Override
    public void removePersistentListener(PersistentListener persistentListener) {
        Assertions.assertMainThread();
        // Removing a listener that was never added returns silently instead of logging a warning.
        if (!mPersistentListeners.contains(persistentListener)) {
            return;
        }

        if (mPersistentListeners.remove(persistentListener)) {
            Log.debug("Persistent listener removed.");
        } else {
            Log.warn("Could not remove persistent listener.");
        }
    }

    private List<PersistentListener> getPersistentListenersCopy() {
        // Copy the list and iterate over the copy, so that changes to
        // the listeners list do not collide with iterating.
        return new ArrayList<>(mPersistentListeners);
    }

    /**
     * Copied for the same reason as the persistent listener list: a callback may add or remove
     * slot listeners while the list is being iterated.
     */
    private List<SlotListener> getSlotListenersCopy() {
        return new ArrayList<>(mSlotListeners);
    }

    @Override
    public void addSlotListener(SlotListener listener) {
        Assertions.assertMainThread();
        mSlotListeners.add(listener);
    }

    @Override
    public void removeSlotListener(SlotListener listener) {
        Assertions.assertMainThread();
        if (!mSlotListeners.contains(listener)) {
            return;
        }

        if (mSlotListeners.remove(listener)) {
            Log.debug("Slot listener removed.");
        } else {
            Log.warn("Could not remove slot listener.");
        }
    }

    /**
     * Does nothing without a connection; MRAID content is always refreshed when connected, slot
     * ads only once setUsesSlotAds has created the manager.
     */
    private void refresh() {
        if (!isInternetConnectionAvailable()) {
            Log.debug("No Internet connection.");
            return;
        }

        mMraidManager.refresh();

        if (mSlotAdManager != null) {
            mSlotAdManager.refresh();
        }
    }

    private boolean isInternetConnectionAvailable() {
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline; a network that is still connecting counts as available.
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onAppToBackground() {
        Log.debug("");
        // The inventory session is ended before the uploader pauses; onAppToForeground does the
        // reverse: refresh, resume the uploader, then start a new session.
        if (mAdInventoryAnalytics != null) {
            mAdInventoryAnalytics.endSession();
        }

        mAnalyticsUploader.pause();
    }

    @Override
    public void onAppToForeground() {
        Log.debug("");
        refresh();
        mAnalyticsUploader.resume();
        if (mAdInventoryAnalytics != null) {
            mAdInventoryAnalytics.startSession();
        }
    }

    public void addUsageAnalyticsEvent(JSONArray eventName, JSONObject eventParameters) {
        addAnalyticsEvent("usage", eventName, eventParameters);
    }

    /**
     * Must be called on the main thread and waits for initialization. The event name becomes the
     * top-level name followed by the given path, e.g. "usage" with ["article","open"] gives
     * ["usage","article","open"]. An empty path throws IllegalArgumentException.
     */
    public void addAnalyticsEvent(String topLevelEventName, JSONArray eventName, JSONObject eventParameters) {
        Assertions.assertMainThread();
        waitForInit();

        if (eventName.length() == 0) {
            throw new IllegalArgumentException("Name path cannot be null or empty");
        }

        JSONObject eventObject = new JSONObject();
        JSONArray name = new JSONArray().put(topLevelEventName);
        try {
            for (int i = 0; i < eventName.length(); i++) {
                name.put(eventName.get(i));
            }
            eventObject.put("name", name);
            eventObject.put("parameters", eventParameters);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return;
        }

        Event event;
        try {
            // The timestamp is taken here, after waitForInit has returned, not when the caller
            // invoked the method.
            event = Event.createEventWithCurrentTimestamp(eventObject);
        } catch (JSONException e) {
            Log.error("Cannot create event", e);
            RichieErrorReporting.INSTANCE.sendErrorReport(e);
            return;
        }
        mAnalyticsUploader.addAnalyticsEvent(event);
    }

    // Waiting for initialization. ===========

    private void waitForInit() {
        // Checks the flag every 100 ms, so callers, including the main thread, block in steps of
        // 100 ms; an interrupt is logged and the loop keeps waiting, and the method returns at
        // once when the flag is already set.
        while (!mInitializationDone) {
            try {
                Thread.sleep(100);
                Log.debug("Waiting for init to complete");
            } catch (InterruptedException e) {
                Log.error(e.toString());
            }
        }
    }

    // SlotAd related

    private SlotAdManager mSlotAdManager;
    private boolean mTesting_isDownloadingSlotAds; // Only for testing.

    private void startSlotAdManager() {
        // The selector URL is the base URL plus "slots/v2/android/", the application identifier
        // and "/adselector.js"; if it does not parse, the manager stays null and slot calls return
        // early.
        URL url = URLDownload.getUrlFromString(BASE_URL_STRING + "slots/v2/android/" + mApplicationIdentifier + "/adselector.js");

        if (url == null) {
            Log.error("Invalid URL.");
            return;
        }

        SlotAdFiles slotAdFiles = new SlotAdFiles(UiThreadExecutor.INSTANCE, mExecutor,
                new File(mBaseDir, "adselectorv" + AD_SELECTOR_VERSION + ".js"),
                new File(mBaseDir, "adselectoretag " + AD_SELECTOR_VERSION + ".txt"),
                new File(mBaseDir, "adselectorstatev" + AD_SELECTOR_VERSION + ".json"));

        URLDownload adSelectorDownload = mAppdataNetworking.getUrlDownloadFactory().downloadToMemory(url);
        SlotAdSelectorDownloader adSelectorDownloader = new SlotAdSelectorDownloader(mAppdataNetworking, adSelectorDownload);

        // This instance fills four of the manager's collaborator roles, one of which receives
        // onAdAvailable and onAllAdsComplete.
        mSlotAdManager = new SlotAdManager(slotAdFiles, adSelectorDownloader, new File(mBaseDir, "ads"), this, this, this, mGlobalParametersStore, this);
    }

    /**
     * Idempotent: a second call only logs a warning. Waiting for init happens before the manager
     * is created, so the manager can rely on the ad state being loaded.
     */
    public void setUsesSlotAds() {
        Assertions.assertMainThread();
        waitForInit();

        if (mSlotAdManager != null) {
            Log.warn("Slot ads have already been enabled.");
            return;
        }

        startSlotAdManager();
    }

    @Deprecated
    @Override
    public void pageViewDidOccur() {
        pageViewDidOccur("page");
    }

    @Deprecated
    @Override
    public void pageViewDidOccur(String slot) {
        Assertions.assertMainThread();

        // Enables slot ads lazily when the app has not done so; if starting fails, the page view
        // is dropped.
        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
            if (mSlotAdManager == null) {
                return;
            }
        }

        mSlotAdManager.pageViewDidOccur(slot, null, false);
    }

    @Deprecated
    @Override
    public void pageViewDidOccur(String slotName, String userInfo) {
        Assertions.assertMainThread();

        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
            if (mSlotAdManager == null) {
                return;
            }
        }

        // The third argument is true only in this overload, which passes caller-supplied user
        // info; the single-slot variant passes null and false.
        mSlotAdManager.pageViewDidOccur(slotName, userInfo, true);
    }

    @Override
    public void onAdSelectorInjected() {
        // No need to react to this method in R ads.
    }

    /**
     * Returns null when slot ads could not be started, so callers must handle a missing flight.
     */
    @Override
    public SlotAdFlight nextFlightForSlot(final String slot) {
        Assertions.assertMainThread();

        if (mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
            if (mSlotAdManager == null) {
                return null;
            }
        }

        return mSlotAdManager.nextFlightForSlot(slot);
    }

    @Override
    public void onAdAvailable(SlotAdFlight slotAdFlight, String userInfo) {
        postAdAvailable(slotAdFlight, userInfo);
    }

    @Override
    public void onAllAdsComplete() {
        postAllAdsDownloaded();
    }

    @Override
    public void registerAdViewWithSlotAd(final AdView adView, final SlotAdFlight slotAdFlight) {
        // The flight is marked used before the callbacks are attached; each callback later reports
        // display or non-display to the slot manager with the flight's ad and slot name.
        slotAdFlight.setUsedInAdView();

        adView.addViewDidAppearCallback(new AdView.ViewDidAppearCallback() {
            public void viewDidAppear() {
                // Reaching here implies the flight came from the slot manager, so the manager is
                // expected to exist when the view appears.
                Assertions.assertTrue(mSlotAdManager != null);
                mSlotAdManager.onAdDidDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
            }
        });

        adView.addViewDidNotAppearCallback(new AdView.ViewDidNotAppearCallback() {
            public void viewDidNotAppear() {
                Assertions.assertTrue(mSlotAdManager != null);
                mSlotAdManager.onAdDidNotDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
            }
        });
    }

    /**
     * Slot manager events may come from another thread; posting keeps listener calls on the main
     * thread, iterating a copy.
     */
    private void postAdAvailable(final SlotAdFlight slotAdFlight, final String userInfo) {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                for (SlotListener listener : getSlotListenersCopy()) {
                    listener.onAdAvailable(slotAdFlight, userInfo);
                }
            }
        });
    }

    private void postAllAdsDownloaded() {
        mMainThreadHandler.post(new Runnable() {
            public void run() {
                for (SlotListener listener : getSlotListenersCopy()) {
                    listener.onAllAdsDownloaded();
                }
            }
        });
    }

    @Override
    public void addErrorAnalyticsEvent(JSONArray eventName, JSONObject eventParameters) {
        addAnalyticsEvent("error", eventName, eventParameters);
    }

    /**
     * A no-op, apart from the thread assertion and the wait, when ad inventory analytics is
     * disabled.
     */
    public void logAdDisplayOpportunityEvent(final String slotId) {
        Assertions.assertMainThread();

        waitForInit();

        if (mAdInventoryAnalytics != null) {
            mAdInventoryAnalytics.logAdDisplayOpportunityEvent(slotId);
        }
    }

    @Override
    public boolean copyMraid(String raijaIdentifier, File targetDir) {
        Log.debug("Copying MRAID...");

        File mraidFile = getMraidFile();
        // The copy target is targetDir/<identifier>/mraid.js, e.g. identifier "abc" gives
        // targetDir/abc/mraid.js.
        File targetFile = new File(targetDir, raijaIdentifier + File.separator + "mraid.js");

        // Returns false without copying when the shared MRAID file has not been downloaded yet,
        // and also when the copy fails.
        if (!mraidFile.exists()) {
            Log.warn("Could not find MRAID from " + mraidFile.getPath());
            return false;
        }

        if (!Helpers.copyFile(mraidFile, targetFile)) {
            Log.warn("Could not copy MRAID to " + targetFile.getPath());
            return false;
        }

        return true;
    }

    @Override
    public void registerAdView(final AdView adView, String adIdentifier) {
        // With no identifier or with ad inventory analytics disabled, no callbacks are attached
        // and the view reports nothing.
        if (adIdentifier == null || mAdInventoryAnalytics == null) {
            return;
        }

        final String raijaIdentifier = adIdentifier;

        // Appearance and disappearance are logged against the same identifier captured here.
        adView.addViewDidAppearCallback(() -> mAdInventoryAnalytics.logAdAppearanceEvent(raijaIdentifier));
        adView.addViewDidDisappearCallback(() -> mAdInventoryAnalytics.logAdDisappearanceEvent(raijaIdentifier));
    }

    @Override
    public RichieMraidEventProcessor getEventProcessor() {
        return mEventProcessor;
    }

    private File getMraidFile() {
        return mMraidFiles.getMraidFile();
    }

    public void setGlobalPersistedParameter(String key, String value) {
        // Both setter and getter wait for initialization; clearGlobalPersistedParameters below
        // does not wait.
        waitForInit();

        mGlobalParametersStore.set(key, value);
    }

    public String getGlobalPersistedParameter(String key) {
        waitForInit();

        return mGlobalParametersStore.get(key);
    }

    public void clearGlobalPersistedParameters() {
        mGlobalParametersStore.clear();
    }

    public IUrlDownloadQueue getNativeRequestQueue() {
        return mNativeRequestQueue;
    }

    public IAppdataNetworking getAppdataNetworking() {
        return mAppdataNetworking;
    }

    public String getApplicationIdentifier() {
        return mApplicationIdentifier;
    }
}
