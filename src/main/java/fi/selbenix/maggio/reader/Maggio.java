/*
 * Maggio is a process-wide singleton that builds and holds the reader's shared services: ad
 * manager, single-thread file-system executor, image caches, rule engine, download-backed loading
 * factory and image render queue. configureInstance must run once on the main thread before
 * getInstance, and the constructor throws unless the app holds the internet and network-state
 * permissions. Library issues are created, loaded or deleted through it, and each issue's
 * rendering lifecycle is registered with, or removed from, the shared rule engine. Loading runs on
 * the file-system executor and reports back on the main thread. Presentation infos are kept in a
 * map under random UUID identifiers, so a caller can hand an identifier on and look the info up
 * later.
 */
package fi.selbenix.maggio.reader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.KeyValueStore;
import fi.selbenix.ads.NormalClock;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Maggio
{
    public static final String MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY = "MaggioReaderIssuePresentationIdentifier";
    public static final String ANALYTICS_PRODUCT_TAG = "ProductTag";
    public static final String KEY_SPREAD_SELECTION_COLOR = "MaggioSpreadSelectionColor";
    public static final String KEY_CUSTOM_MAXIMUM_ZOOM_FACTOR = "MaggioCustomMaximumZoomFactor";
    @NonNull
    public static final String KEY_LAST_PAGE_INDEX = "lastPageIndex.";

    /**
     * Set only by configureInstance and cleared by invalidateInstance; getInstance throws while it
     * is null.
     */
    @Nullable
    private static Maggio INSTANCE = null;
    /**
     * Lazily created by getGlobalKeyValueStore and independent of INSTANCE, so the store can be
     * used before configureInstance or after invalidateInstance.
     */
    @Nullable
    private static KeyValueStore mKeyValueStore;

    /**
     * Single-thread executor from configureInstance, so metadata loads and other file work passed
     * to the factory and issues run one at a time in submission order.
     */
    @NonNull
    private final Executor mFileSystemExecutor;

    @NonNull
    private final RuleEngine mRuleEngine;
    @NonNull
    private final Factory mFactory;
    @NonNull
    private final ImageCacheManager mImageCacheManager;
    @NonNull
    private final AdManager mAdManager;
    @NonNull
    private final ImageRenderQueue mImageRenderQueue;
    /**
     * Keyed by the UUID string assigned in insertNewPresentationInfo; entries stay until
     * deletePresentationInfo removes them.
     */
    @NonNull
    private final HashMap<String, IssuePresentationInfo> mIssuePresentationInfoMap;
    
    @Nullable
    private BookmarksGateway mBookmarksGateway;
    /**
     * These two flags are copied into each LibraryIssue when it is built, so changing them affects
     * only issues created or loaded afterwards.
     */
    private boolean mDisablePreplacedAds = false;
    private boolean mEnableCrosswords = false;

    /**
     * Pairs an issue view model with an optional product tag and a list of client analytics
     * listeners, and exposes one facade listener that fans each event out to every client
     * listener.
     */
    public static class IssuePresentationInfo
    {
        @NonNull
        private final IssueViewModel mIssue;
        @NonNull
        private final AnalyticsListener.AnalyticsInfo mAnalyticsInfo;
        @Nullable
        private String mProductTag;
        @NonNull
        private final List<AnalyticsListener> mClientAnalyticsListeners = new ArrayList<>();
        @Nullable
        private AnalyticsListener mAnalyticsListenerFacade;
        @Nullable
        private String mIdentifier;

        public IssuePresentationInfo(@NonNull final IssueViewModel issue)
        {
            mIssue = issue;
            // The anonymous AnalyticsInfo reads mIssue and mProductTag on every call instead of
            // copying them, so a product tag set after construction still appears in later events.
            mAnalyticsInfo = new AnalyticsListener.AnalyticsInfo()
            {
                @NonNull
                @Override
                public String getIssueID()
                {
                    return mIssue.getID();
                }

                @NonNull
                @Override
                public String getIssueTitle()
                {
                    return mIssue.getTitle();
                }

                @NonNull
                @Override
                public String getProductName()
                {
                    return mIssue.getProductName();
                }

                @Nullable
                @Override
                public String getProductTag()
                {
                    return mProductTag;
                }

                @NonNull
                @Override
                public Date getPublishDate()
                {
                    return mIssue.getPublishDate();
                }
            };
        }

        /**
         * Add client's analytics listener which will receive analytics events. This is a corresponding method to
         * {@link AnalyticsListener AnalyticsListener}.
         *
         * @param analyticsListener
         *      AnalyticsListener callback.
         */
        public void addAnalyticsListener(@NonNull final AnalyticsListener analyticsListener)
        {
            mClientAnalyticsListeners.add(analyticsListener);
        }

        /**
         * Returns AnalyticsListener to which to forward analytics events to.
         *
         * @return AnalyticsListener callback.
         */
        @NonNull
        public AnalyticsListener getAnalyticsListener()
        {
            // The facade is created on first request and then reused, so every caller receives the
            // same instance; it iterates the live client list, so listeners added later are still
            // reached.
            if (mAnalyticsListenerFacade == null) {
                mAnalyticsListenerFacade = new AnalyticsListener()
                {
                    @Override
                    public void onNavigatedToThumbnailGrid(@NonNull final AnalyticsInfo analyticsInfo,
                                                           @Nullable String gesture,
                                                           @NonNull String orientation)
                    {
                        for (final AnalyticsListener listener : mClientAnalyticsListeners) {
                            // Each forwarded event carries this info's own mAnalyticsInfo and
                            // ignores the analyticsInfo argument, so clients always see this
                            // issue's data whatever the caller passed in.
                            listener.onNavigatedToThumbnailGrid(mAnalyticsInfo, gesture, orientation);
                        }
                    }

                    @Override
                    public void onNavigatedToPage(@Nullable Activity currentActivity,
                                                  @NonNull final AnalyticsInfo analyticsInfo,
                                                  int pageNumberInIssue, int issuePageCount,
                                                  @Nullable String pageGuid,
                                                  @NonNull String pageTitle,
                                                  @NonNull String pageCategory,
                                                  @Nullable String pageAnalyticsID,
                                                  @Nullable String gesture, @NonNull String orientation)
                    {
                        for (final AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onNavigatedToPage(currentActivity, mAnalyticsInfo, pageNumberInIssue, issuePageCount,
                                                       pageGuid, pageTitle, pageCategory, pageAnalyticsID, gesture, orientation);
                        }
                    }

                    @Override
                    public void onLinkClicked(@NonNull final AnalyticsInfo analyticsInfo,
                                              @Nullable String pageID, @NonNull String url)
                    {
                        for (final AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onLinkClicked(mAnalyticsInfo, pageID, url);
                        }
                    }

                    @Override
                    public void onRotated(@NonNull final AnalyticsInfo analyticsInfo,
                                          @NonNull String orientation)
                    {
                        for (final AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onRotated(mAnalyticsInfo, orientation);
                        }
                    }

                    @Override
                    public void onDidStartFillingCrossword(@NonNull final AnalyticsInfo analyticsInfo,
                                                           int pageNumberInIssue, @NonNull String pageTitle,
                                                           @NonNull String pageCategory, @Nullable String pageAnalyticsID,
                                                           @NonNull String orientation)
                    {
                        for (final AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onDidStartFillingCrossword(mAnalyticsInfo, pageNumberInIssue, pageTitle, pageCategory, pageAnalyticsID, orientation);
                        }
                    }

                    @Override
                    public void onOpenedTOC(@NonNull final AnalyticsInfo analyticsInfo,
                                            @NonNull String orientation)
                    {
                        for (final AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onOpenedTOC(mAnalyticsInfo, orientation);
                        }
                    }

                    @Override
                    public void onClosedTOC(@NonNull final AnalyticsInfo analyticsInfo,
                                            @NonNull String orientation)
                    {
                        for (final AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onClosedTOC(mAnalyticsInfo, orientation);
                        }
                    }

                    @Override
                    public void onIssueReadingActivityDestroy(@NonNull final AnalyticsInfo analyticsInfo)
                    {
                        for (final AnalyticsListener listener : mClientAnalyticsListeners) {
                            listener.onIssueReadingActivityDestroy(mAnalyticsInfo);
                        }
                    }
                };
            }
            return mAnalyticsListenerFacade;
        }

        @Nullable
        public String getIdentifier()
        {
            return mIdentifier;
        }

        @NonNull
        public IssueViewModel getIssue()
        {
            return mIssue;
        }

        @Nullable
        public String getProductTag()
        {
            return mProductTag;
        }

        /**
         * Called by Maggio.deletePresentationInfo; afterwards the facade still exists but forwards
         * to nobody.
         */
        public void removeAnalyticsListeners()
        {
            mClientAnalyticsListeners.clear();
        }

        public void setIdentifier(@NonNull String identifier)
        {
            mIdentifier = identifier;
        }

        public void setProductTag(@NonNull String productTag)
        {
            mProductTag = productTag;
        }
    }

    @Deprecated
    public interface IssueMetaAdditionListener
    {
        void onLoadedIssueMeta(@NonNull Maggio maggio, @NonNull IssueMeta libraryIssue, @NonNull File issuePath);
        void onFailedLoadingIssueMeta(@NonNull Maggio maggio, @NonNull String issueID, @NonNull File issuePath, @NonNull Exception exception);
    }

    public interface LibraryIssueAdditionListener
    {
        void onLoadedLibraryIssue(@NonNull Maggio maggio, @NonNull LibraryIssue libraryIssue, @NonNull File issueURL);
        void onFailedLoadingLibraryIssue(@NonNull Maggio maggio, @NonNull String issueID, @NonNull File issuePath, @NonNull Exception exception);
    }

    /**
     * Private so that configureInstance is the only way in; the permission checks throw
     * IllegalStateException before any field is set.
     */
    private Maggio(@NonNull AdManager adManager, @NonNull Executor fileSystemExecutor, @NonNull Display display, @NonNull Context context, @NonNull UrlDownloadFactory factory)
    {
        System.out.println("Maggio version 202108010");
        // Throws off the main thread, so configureInstance has to be called there as well.
        Assertions.assertMainThread();

        if (context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Maggio requires permission '" + Manifest.permission.INTERNET + "'.");
        }
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Maggio requires permission '" + Manifest.permission.ACCESS_NETWORK_STATE + "'.");
        }

        // maxMemory is the heap limit in bytes; it goes to DisplayEnvironment unchanged and,
        // converted to whole megabytes, decides the low-memory flag.
        long heapMaxSize = Runtime.getRuntime().maxMemory();
        DisplayResolution displayResolution = new DisplayResolution(display, context);
        int portraitWidth = displayResolution.portraitScreenWidth;
        int portraitHeight = displayResolution.portraitScreenHeight;
        int landscapeWidth = displayResolution.landscapeScreenWidth;
        int landscapeHeight = displayResolution.landscapeScreenHeight;

        long mb = heapMaxSize / 1024 / 1024;
        // Example: a 192 MB heap (201326592 bytes) gives mb = 192, which is below 256, so the
        // device is treated as low-memory; a 512 MB heap is not.
        boolean isLowMemoryDevice = (mb < 256);

        // Passes the static device info to MaggioGlobals.CANVAS, which uses it in
        // isWithinMaxDimensions to reject bitmaps larger than the screen.
        MaggioGlobals.CANVAS.setDeviceInfo(isLowMemoryDevice, displayResolution);

        Issue.configure(new DisplayEnvironment(portraitWidth, portraitHeight, landscapeWidth, landscapeHeight, heapMaxSize, Helpers.getDeviceDpi(context)));

        mAdManager = adManager;

        mAdManager.setUsesSlotAds();
        mFileSystemExecutor = fileSystemExecutor;
        // Cache IDs 1 and 2 are the ones set up here, and they are the IDs that getImageCache can
        // return a cache for.
        mImageCacheManager = new ImageCacheManager(2);
        mImageCacheManager.setUpCache(1, 0.5f);
        mImageCacheManager.setUpCache(2, 0.3f);

        mRuleEngine = new RuleEngine();

        URLDownloadQueue downloadQueue = new URLDownloadQueue("fi.selbenix.Maggio.downloadQueue", context, factory);
        // The factory and the render queue share the single rule engine, the same one that issue
        // rendering lifecycles register with.
        mFactory = new Factory(mRuleEngine, mAdManager, downloadQueue, mFileSystemExecutor);
        mImageRenderQueue = new ImageRenderQueue(mRuleEngine);
        mIssuePresentationInfoMap = new HashMap<>();
    }

    public static void configureInstance(@NonNull AdManager adManager, @NonNull Display display,
                                         @NonNull Context context)
    {
        // A second configuration attempt throws instead of replacing the live instance;
        // invalidateInstance has to run first.
        if (INSTANCE != null) {
            throw new IllegalStateException("Instance already configured");
        }
        Executor fileSystemExecutor = Executors.newSingleThreadExecutor();
        // Downloads use the networking factory obtained from the ad manager, and that factory is
        // handed to the download queue the constructor builds.
        UrlDownloadFactory factory = AdsPrivateApi.getAppdataNetworking(adManager);
        INSTANCE = new Maggio(adManager, fileSystemExecutor, display, context, factory);
    }

    @NonNull
    public synchronized static KeyValueStore getGlobalKeyValueStore(@NonNull final Context context) {
        if (mKeyValueStore == null) {
            Executor executor = Executors.newSingleThreadExecutor();
            mKeyValueStore = new KeyValueStore(getGlobalParametersStoreFile(context), executor, new NormalClock());
        }
        return mKeyValueStore;
    }

    @NonNull
    private static File getGlobalParametersStoreFile(@NonNull final Context context) {
        return new File(context.getCacheDir(), "maggio-globalparameters.json");
    }

    public static Maggio getInstance()
    {
        if (INSTANCE == null) {
            throw new IllegalStateException("Instance not configured");
        }
        return INSTANCE;
    }

    /**
     * Clears the reference only; the next getInstance throws until configureInstance runs again.
     */
    public static void invalidateInstance()
    {
        INSTANCE = null;
    }

    public static boolean isInstanceConfigured()
    {
        return (INSTANCE != null);
    }

    /**
     * @deprecated Use {@link #createLibraryIssue(String, File)} instead.
     */
    @Deprecated
    @NonNull
    public IssueMeta createIssueMeta(@NonNull String issueID, @Nullable File basePath)
    {
        IssueMeta issueMeta = new IssueMeta(issueID, basePath, mAdManager, mFactory, mFileSystemExecutor);
        registerRenderingLifecycle(issueMeta);
        return issueMeta;
    }

    private void registerRenderingLifecycle(@NonNull LibraryIssue issue)
    {
        // The issue's listener is cast to IssueRenderingLifecycle and is registered only when it
        // is not null.
        IssueRenderingLifecycle renderingLifecycle = (IssueRenderingLifecycle) issue.getCommonBitmapManagerInfoLoadListener();
        if (renderingLifecycle != null) {
            mRuleEngine.addRenderingLifecycleListener(renderingLifecycle);
        }
    }

    @NonNull
    public LibraryIssue createLibraryIssue(@NonNull String issueID, @Nullable File basePath)
    {
        // Only an empty string is rejected here; the check throws before any lifecycle is created
        // or registered.
        if (issueID.length() == 0) {
            throw new IllegalArgumentException("IssueID must not be null or empty");
        }

        // The lifecycle is registered with the rule engine before the issue exists and is also
        // passed into the issue, where deleteLibraryIssue later reads it back to unregister it.
        IssueRenderingLifecycle renderingLifecycle = IssueRenderingLifecycle.create(issueID);
        if(renderingLifecycle != null) {
            mRuleEngine.addRenderingLifecycleListener(renderingLifecycle);
        }
        return new LibraryIssue(issueID, basePath, mAdManager, mFactory, mFileSystemExecutor, renderingLifecycle, mDisablePreplacedAds, mEnableCrosswords);
    }

    /**
     * Runs synchronously on the calling thread, including the recursive directory delete.
     */
    public void deleteLibraryIssue(@NonNull LibraryIssue issue)
    {
        issue.willBeDeleted();
        // The base path is read before invalidate is called, and the directory is deleted last,
        // after the lifecycle has been removed from the rule engine; a null base path skips the
        // delete.
        File basePath = issue.getBasePath();
        issue.invalidate();
        IssueRenderingLifecycle renderingLifecycle = (IssueRenderingLifecycle) issue.getCommonBitmapManagerInfoLoadListener();
        if(renderingLifecycle != null) {
            mRuleEngine.removeRenderingLifecycleListener(renderingLifecycle);
        }
        if (basePath != null) {
            Helpers.deleteDirectory(basePath);
        }
    }

    /**
     * Unknown identifiers are ignored; a removed info also loses all its client listeners,
     * including the ad inventory logger added on insertion.
     */
    public void deletePresentationInfo(@NonNull String identifier)
    {
        IssuePresentationInfo presentationInfo = mIssuePresentationInfoMap.remove(identifier);
        if (presentationInfo != null) {
            presentationInfo.removeAnalyticsListeners();
        }
    }

    public AdManager getAdManager()
    {
        return mAdManager;
    }

    @Nullable
    public BookmarksGateway getBookmarksGateway()
    {
        return mBookmarksGateway;
    }

    @Nullable
    public ImageCache getImageCache(int cacheID)
    {
        return mImageCacheManager.getCache(cacheID);
    }

    @NonNull
    public ImageCacheManager getImageCacheManager()
    {
        return mImageCacheManager;
    }

    public ImageRenderQueue getImageRenderQueue() {
        return mImageRenderQueue;
    }

    /**
     * @param identifier Identifier of identifier info.
     * @return Issue presentation information which client has give to this identifier
     * in calling {@link #insertNewPresentationInfo(IssuePresentationInfo)}.
     */
    @Nullable
    public IssuePresentationInfo getPresentationInfo(@NonNull String identifier)
    {
        // A missing identifier is logged as an error and null is returned rather than thrown, so
        // callers must handle null.
        IssuePresentationInfo presentationInfo = mIssuePresentationInfoMap.get(identifier);
        if (presentationInfo == null) {
            Log.error("No IssuePresentationInfo for identifier '" + identifier + "'.");
        }
        return presentationInfo;
    }

    @NonNull
    public RuleEngine getRuleEngine()
    {
        return mRuleEngine;
    }

    /**
     * @param presentationInfo Presentation information for issue that is presented.
     * @return Identifier assign to presentation info. This identifier should be passed to Maggio
     * as intent extra in the same format that Maggio assumes.
     */
    @NonNull
    public String insertNewPresentationInfo(@NonNull IssuePresentationInfo presentationInfo)
    {
        // An info can be inserted only once, because its identifier is set here; inserting it a
        // second time throws.
        if (presentationInfo.getIdentifier() != null) {
            throw new IllegalArgumentException("Presentation info already has identifier");
        }

        String identifier = UUID.randomUUID().toString();
        presentationInfo.setIdentifier(identifier);
        // Every inserted info gets an AdInventoryEventLogger as a client listener, so its
        // analytics events also reach the ad manager.
        presentationInfo.addAnalyticsListener(new AdInventoryEventLogger(presentationInfo.getIssue(), mAdManager));
        mIssuePresentationInfoMap.put(identifier, presentationInfo);
        return identifier;
    }

    /**
     * @deprecated Use {@link #loadLibraryIssue(String, File, LibraryIssueAdditionListener)} instead.
     */
    @Deprecated
    public void loadIssueMeta(@NonNull final String issueID, @NonNull final File issuePath,
                              @NonNull final IssueMetaAdditionListener issueMetaAdditionListener)
    {
        // Metadata loading runs on the file-system executor; the result and the
        // rendering-lifecycle registration are handed to the main thread through a main-looper
        // Handler.
        mFileSystemExecutor.execute(() -> {
            final IssueMeta issueMetaInQueue = new IssueMeta(issueID, issuePath, mAdManager, mFactory, mFileSystemExecutor);
            Exception loadingException = issueMetaInQueue.loadMetadata();

            new Handler(Looper.getMainLooper()).post(() -> {
                Assertions.assertMainThread();
                registerRenderingLifecycle(issueMetaInQueue);

                if (loadingException == null) {
                    issueMetaAdditionListener.onLoadedIssueMeta(this, issueMetaInQueue, issuePath);
                } else {
                    // On failure the issue is cancelled, marked for deletion and invalidated
                    // before the listener hears of it; its lifecycle was already registered above,
                    // on both paths.
                    issueMetaInQueue.cancel();
                    issueMetaInQueue.willBeDeleted();
                    issueMetaInQueue.invalidate();
                    issueMetaAdditionListener.onFailedLoadingIssueMeta(this, issueID, issuePath, loadingException);
                }
            });
        });
    }

    public void loadLibraryIssue(@NonNull final String issueID, @NonNull final File issuePath,
                                 @NonNull final LibraryIssueAdditionListener libraryIssueAdditionListener)
    {
        mFileSystemExecutor.execute(() -> {

            // The lifecycle and the issue are built on the executor thread, and the two flags are
            // read when the task runs, not when loadLibraryIssue is called.
            IssueRenderingLifecycle lifecycle = IssueRenderingLifecycle.create(issueID);

            final LibraryIssue issueMetaInQueue = new LibraryIssue(issueID, issuePath, mAdManager,
                                                             mFactory, mFileSystemExecutor, lifecycle,
                                                             mDisablePreplacedAds, mEnableCrosswords);
            Exception loadingException = issueMetaInQueue.loadMetadata();

            new Handler(Looper.getMainLooper()).post(() -> {
                Assertions.assertMainThread();
                // Registration happens on the main thread before the success check, so the
                // lifecycle is added to the rule engine whether loading succeeds or fails.
                if(lifecycle  != null) {
                    mRuleEngine.addRenderingLifecycleListener(lifecycle);
                }

                if (loadingException == null) {
                    libraryIssueAdditionListener.onLoadedLibraryIssue(this, issueMetaInQueue, issuePath);
                } else {
                    // A failed issue gets the same teardown as in loadIssueMeta before the
                    // listener receives the exception.
                    issueMetaInQueue.cancel();
                    issueMetaInQueue.willBeDeleted();
                    issueMetaInQueue.invalidate();
                    libraryIssueAdditionListener.onFailedLoadingLibraryIssue(this, issueID, issuePath,
                                                                             loadingException);
                }
            });
        });
    }

    public void setBookmarksGateway(@Nullable BookmarksGateway bookmarksGateway)
    {
        this.mBookmarksGateway = bookmarksGateway;
    }

    /**
     * Sets whether preplaced ads are disabled or not.
     */
    public void setDisablePreplacedAds(boolean disablePreplacedAds) {
        mDisablePreplacedAds = disablePreplacedAds;
    }

    /**
     * Sets whether crossword support is enabled or not.
     */
    public void setEnableCrosswords(boolean enableCrosswords) {
        mEnableCrosswords = enableCrosswords;
    }
}
