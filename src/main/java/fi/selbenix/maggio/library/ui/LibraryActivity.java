/*
 * Runs the library screen. It builds the tab-based library view and, when a news paywall is
 * configured, the paywall, welcome and sign-in presenters. Issue taps, bookmarks, editorial picks
 * and notification intents all feed one issue-opening flow: access is checked first, then the
 * issue goes either to a product detail or sign-in screen or to IssueDownloader, whose
 * onIssueReady callback starts the reader with the intent it supplies. Purchase and sign-in
 * results come back through onActivityResult and start an issue sync, and a later SYNC_END
 * broadcast can open an issue that was waiting for its purchase. The fields mSelectedIssue,
 * mIssueWaitingForPurchase and mOpeningIssue carry that state between these asynchronous steps,
 * and onResume and onPause add and remove the receiver that feeds sync progress back in.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fi.kymensanomat.android.R;
import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder;
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder;
import fi.selbenix.editions.internal.entitlements.IssueAccess;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.editions.internal.service.LibrarySync;
import fi.selbenix.editions.internal.service.LibrarySyncHolder;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.ActivityRestorationKt;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry;
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder;
import fi.selbenix.maggio.library.analytics.IssueAnalyticsInformation;
import fi.selbenix.maggio.library.analytics.IssueEventDecorator;
import fi.selbenix.maggio.library.billing.ProductDetailActivity;
import fi.selbenix.maggio.library.billing.PurchaseManager;
import fi.selbenix.maggio.library.billing.PurchaseManagerProvider;
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer;
import fi.selbenix.maggio.library.billing.operations.IapRestorerHolder;
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider;
import fi.selbenix.maggio.library.bookmarks.BookmarksProviderHolder;
import fi.selbenix.maggio.library.catalog.MaggioIssueUriProvider;
import fi.selbenix.maggio.library.editorialpicks.EditorialPick;
import fi.selbenix.maggio.library.entitlements.InAppPurchaseDescriptions;
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.maggio.library.model.TabConfiguration;
import fi.selbenix.maggio.library.model.TabGroupConfig;
import fi.selbenix.maggio.library.n3k.ConfigSelector;
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder;
import fi.selbenix.maggio.library.news.NewsArticleHttpServer;
import fi.selbenix.maggio.library.news.NewsArticleOpener;
import fi.selbenix.maggio.library.news.NewsArticleOpenerController;
import fi.selbenix.maggio.library.news.NewsConfig;
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder;
import fi.selbenix.maggio.library.news.PushNewsArticleProvider;
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter;
import fi.selbenix.maggio.library.notifications.NotificationIntentChecker;
import fi.selbenix.maggio.library.notifications.NotificationsManager;
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder;
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider;
import fi.selbenix.maggio.library.paywall.NewsPaywall;
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder;
import fi.selbenix.maggio.library.paywall.PaywallIapContext;
import fi.selbenix.maggio.library.paywall.PaywallViewPresenterHolder;
import fi.selbenix.maggio.library.paywall.PurchaseFlowInteractor;
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter;
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter;
import fi.selbenix.maggio.library.preview.ui.AccountPickerActivity;
import fi.selbenix.maggio.library.reviews.ReviewPromptManager;
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration;
import fi.selbenix.maggio.library.ui.config.ColorConfiguration;
import fi.selbenix.maggio.library.ui.config.UiConfiguration;
import fi.selbenix.rxjava.disposables.CompositeDisposable;
import fi.selbenix.rxjava.subjects.BehaviorSubject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.Unit;

/**
 * The activity implements the sign-in, issue, springboard, download, app-config and sync callback
 * interfaces itself, so every object it hands "this" to calls straight back into these methods.
 * Most wiring happens once in onCreate, while onResume repeats the purchase restore, the issue
 * sync and the alert checks each time the screen returns.
 */
public class LibraryActivity extends OrientationControlActivity
        implements SignInCallbacks, IssueCallbacks, SpringboardCallbacks,
        IssueDownloader.DownloadCallbacks, UserProfile.AppConfigListener, IssueSync {
    // Receive notifications for issue opening.
    private LocalBroadcastManager mBroadcastManager;
    private static final String KEY_SELECTED_ISSUE = "selectedIssue";

    // UI
    private CatalogEntry mSelectedIssue;
    /**
     * Issue whose single-issue purchase (purchase type 0) just succeeded. onIssuesSyncCompleted
     * opens it once a finished issues sync grants access. downloadOrOpenIssue also accepts it when
     * it no longer matches mSelectedIssue.
     */
    private CatalogEntry mIssueWaitingForPurchase;
    /**
     * True from the moment onIssueReady starts the reader until the next onResume. It stops a
     * second ready callback from starting the reader twice, and it tells onResume that the user is
     * coming back from an issue.
     */
    private boolean mOpening;
    /**
     * Set when a preview user cancels sign-in without being authenticated. onResume can run while
     * the delayed finish is still pending, and this flag stops it from launching sign-in again in
     * that window.
     */
    private boolean mIsFinishing;

    /**
     * Receives the delayed MSG_OPEN_ISSUE messages that openIssue posts during a sync, and the
     * delayed finish after a cancelled preview sign-in. onPause removes any pending MSG_OPEN_ISSUE
     * messages.
     */
    private Handler mHandler = new LibraryActivityHandler(this);

    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    /**
     * Assigned in onCreate only after the isFinishing early return; most methods below use it
     * without a null check.
     */
    private UserProfile mUserProfile;
    private UiConfiguration mUiConfiguration;
    private NotificationsManager mNotificationsManager = NotificationsManagerHolder.INSTANCE.getNotificationsManager();
    /**
     * Built only when the user profile returns filtered tab configurations. Otherwise it stays
     * null, and the notification intent checker receives null.
     */
    private PushNewsArticleProvider mNewsArticleProvider;
    /**
     * Issue whose download was requested in order to open it. onIssueReady starts the reader only
     * for a ready issue whose UUID equals this one's, then clears it.
     */
    private CatalogEntry mOpeningIssue;
    private FragmentPresenter mFragmentPresenter;

    /**
     * Replaced on every config selection emission in onCreate and null until the first one
     * arrives, so the code that uses it checks for null first.
     */
    private NavigationCoordinator mNavigationCoordinator;
    private NavigationCoordinatorHolder mNavigationCoordinatorHolder = NavigationCoordinatorHolder.INSTANCE;
    private final NewsPaywallHolder mNewsPaywallHolder = NewsPaywallHolder.INSTANCE;
    private final AssetPackHtmlProvider mNewsPaywallHtmlProvider = AssetPackHtmlProvider.INSTANCE;
    private final PurchaseManagerProvider mProductDetailManagerProvider = PurchaseManagerProvider.INSTANCE;
    /**
     * Exists only when a news paywall is configured. Activity results with request code 5124 are
     * offered to it before super sees them.
     */
    private PurchaseManager mPurchaseManager;
    /**
     * synchronizeContent uses it on every resume to restore purchases before syncing.
     * onPurchaseManagerReady feeds it the purchase manager, and onDestroy invalidates it.
     */
    private AutomaticIapRestorer mAutomaticIapRestorer;
    private SubscriptionRestoreUiNotifier mSubscriptionRestoreUiNotifier = null;
    private CompositeDisposable mDisposeBag = new CompositeDisposable();

    private AuthorizationTokenRefresher mAuthorizationTokenRefresher;
    /**
     * Local server for the paywall HTML screens. It is started only in onCreate's paywall branch
     * and stopped in onDestroy.
     */
    private NewsArticleHttpServer mPaywallHttpServer;
    private RemoteDataUpdatingIndicatorController mRemoteDataUpdatingIndicatorController = null;
    /**
     * Filled lazily by issueAccessProvider().
     */
    private IssueAccessInformationProvider mIssueAccessProvider;

    private ScreenTracker mScreenTracker = ScreenTrackerHolder.INSTANCE.getScreenTracker();
    private NewsArticleOpenerController newsArticleOpenerController;

    /**
     * Always holds the latest LibraryViewController, and a new one is pushed for each config
     * selection. One-shot callers subscribe with firstElement(), so they act on the current
     * controller or wait until the first one exists.
     */
    private BehaviorSubject<LibraryViewController> libraryViewControllerBehaviorSubject = BehaviorSubject.create();

    /**
     * Delay in milliseconds, used both for a deferred open attempt during a sync and for the
     * finish after a cancelled preview sign-in.
     */
    private static final long WAIT_SYNC_COMPLETE_MILLIS = 500;

    /**
     * Follows the SYNC_START and SYNC_END broadcasts. While it is true, openIssue defers an access
     * denial instead of showing purchase or sign-in UI. onResume resets it because no broadcasts
     * arrive while the receiver is unregistered.
     */
    private boolean mIsInSyncHint;
    private final LibrarySync mLibrarySync = LibrarySyncHolder.INSTANCE.librarySync();
    private IssueCatalog mIssueCatalog = IssueCatalogHolder.INSTANCE.getIssueCatalog();
    private DistEntitlementsProvider mDistEntitlementsProvider = DistEntitlementsProviderHolder.INSTANCE.getDistEntitlementsProvider();

    /**
     * Saves nothing and skips super, so a recreated activity gets no saved state. onCreate matches
     * this by passing null to super.onCreate.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // noop
    }

    @Override
    public void onSpringboardEditorialPickSelected(final EditorialPick editorialPick) {
        // The pick's GUID string reaches showAndOpenIssue(String), which parses it with
        // UUID.fromString. That call throws IllegalArgumentException for text that is not in UUID
        // form.
        showAndOpenIssue(editorialPick.getMaggioGuid(), editorialPick.getPageNumber());
    }

    @Override
    public void showLogin() {
        // Plain login with no issue URI and no extra bundle; see showLogin(CatalogEntry, Bundle)
        // for which sign-in UI is used.
        showLogin(null, null);
    }

    @Override
    public void syncIssues(@Nullable final String purchaseDetails) {
        // Starts the library sync, and refreshes distribution entitlements only when purchase
        // details are given. Opening an issue afterwards is driven by the SYNC_END broadcast, not
        // by this call.
        mLibrarySync.syncIssues();
        refreshEntitlements(purchaseDetails);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final boolean isPreview = LibraryDeployment.isPreview();

        // Every returning result is tracked as a return to the front section before the request
        // code is examined.
        mScreenTracker.currentScreenChanged("ReturnToFrontSection");

        // Request code 1 is handled as the sign-in result, as the log line in the success branch
        // shows.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful preview sign-in switches to the account picker and closes the
                // library.
                if (isPreview) {
                    startActivity(new Intent(this, AccountPickerActivity.class));
                    finish();
                } else {
                    Log.debug("sign-in success for requested uri: " + data);
                    // mSelectedIssue still holds the issue chosen before sign-in (set by
                    // onIssueSelected or showProductAtPosition), so that issue is opened now.
                    if (mSelectedIssue != null) {
                        downloadOrOpenIssue(mSelectedIssue);
                    }
                }
            } else if (resultCode == RESULT_CANCELED && isPreview
                    && !mUserProfile.isAuthenticated()) {
                // User canceled and isn't logged in.
                // Finish in order to prevent showing nothing.
                mIsFinishing = true;
                // The finish is delayed by WAIT_SYNC_COMPLETE_MILLIS (500 ms). mIsFinishing keeps
                // onResume from starting sign-in again during that delay.
                mHandler.postDelayed(this::finish, WAIT_SYNC_COMPLETE_MILLIS);
            }
        } else if (requestCode == 4328) {
            // Request code 4328 is the one showDetailView uses for ProductDetailActivity. Only
            // RESULT_OK is handled; any other result is ignored.
            if (resultCode == Activity.RESULT_OK) {
                // Defaults to -1 when the extra is missing. showPurchaseToast maps 0 to the
                // purchase message and 1 to the restore message, and logs a warning for anything
                // else.
                final int purchaseType = data.getIntExtra("purchase_type", -1);
                showPurchaseToast(purchaseType);
                // Only a purchase (type 0) marks the selected issue to be opened after the sync. A
                // restore (type 1) syncs without opening anything.
                if (purchaseType == 0) {
                    mIssueWaitingForPurchase = mSelectedIssue;
                }
                // The sync this starts ends with a SYNC_END broadcast of type 300, which runs
                // onIssuesSyncCompleted and opens mIssueWaitingForPurchase if access now exists.
                syncIssuesAfterPurchase(data);
            }
        } else if (requestCode == 5124) {
            // The purchase manager gets request code 5124 first. super sees the result only when
            // there is no manager, or when processActivityResult returns false.
            if (mPurchaseManager != null) {
                if (!mPurchaseManager.processActivityResult(requestCode, data)) {
                    super.onActivityResult(requestCode, resultCode, data);
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDownloadProcessFinished(final UUID uuid, final Boolean cancelled, final Throwable error) {
    }

    @Override
    public void onAppConfigUpdated() {
        // Reapplies window colours and the bookmarks setup from the updated config, shows its
        // alert if the alert rules call for it, and refreshes push registration when a
        // notifications manager exists.
        configureUI();
        configureBookmarks();
        showAppConfigAlertIfNeeded(mUserProfile);

        final NotificationsManager notificationsManager = mNotificationsManager;
        if (notificationsManager != null) {
            notificationsManager.updateRegistration();
        }
    }

    @Override
    public void onBookmarkSelected(final String issueUuid, final int pageIndex){
        // issueUuid must be UUID text, because showAndOpenIssue(String) parses it.
        showAndOpenIssue(issueUuid, pageIndex);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        Log.verbose("onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Runs before super.onCreate with the real saved state. Everything after the isFinishing
        // check below is skipped if the activity is finishing by then.
        ActivityRestorationKt.startLaunchActivityIfNeeded(this, savedInstanceState);

        // Don't restore fragment state.
        super.onCreate(null);
        hideActionBar();
        if (isFinishing()) {
            // In case we're already finishing, don't initialize anything else.
            return;
        }

        // The ad registry is pointed at this activity here and reset to null in onDestroy.
        final AdViewProviderRegistry registry = AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry();

        if (registry != null) {
            registry.updateContext(this);
        }
        mUserProfile = UserProfile.newInstance(this);
        // Config updates arrive in onAppConfigUpdated.
        mUserProfile.addAppConfigListener(this);

        final AppConfig appConfig = mUserProfile.getAppConfig();
        // Read once from the config present at creation; the same value goes to the IAP restorer
        // setup and to each LibraryViewController.
        final boolean isMaggioEnabled = appConfig != null && appConfig.isMaggioEnabled();

        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Created before configureBookmarks, which returns early when no token refresher exists.
        mAuthorizationTokenRefresher = new AuthorizationTokenRefresher(
                AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
                mUserProfile,
                () -> Librarian.getAuthorizationIdentifier(this)
        );

        setContentView(R.layout.m_activity_library);

        final SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.m_remote_data_loading_indicator);
        // The controller binds to the layout's swipe refresh view, so it must come after
        // setContentView.
        mRemoteDataUpdatingIndicatorController = new RemoteDataUpdatingIndicatorController(swipeRefreshLayout, this);

        // configureBookmarks depends on mAuthorizationTokenRefresher created above.
        configureBookmarks();
        configureUI();


        final ViewGroup modalViewContainer = findViewById(R.id.m_library_fragment_container);
        // The same container hosts the fragments and also serves as the modal view container for
        // every presenter. The fragment presenter is also registered as the presentation helper in
        // CmpPresentationHelperHolder.
        mFragmentPresenter = new FragmentPresenter(R.id.m_library_fragment_container, modalViewContainer, getSupportFragmentManager());
        CmpPresentationHelperHolder.INSTANCE.setPresentationHelper(mFragmentPresenter);

        final PrivacyPolicyPresenterInterface privacyPolicyPresenter =
            PrivacyPolicyPresenterFactory.INSTANCE.privacyPolicyPresenter(mFragmentPresenter, appConfig);

        final NewsPaywall newsPaywall = mNewsPaywallHolder.getPaywall();

        // The restorer receives the profile's IAP flag, and the UI notifier reports the restorer's
        // results to the user through notifySubscriptionRestoreResult.
        mAutomaticIapRestorer = new AutomaticIapRestorer(mUserProfile.isIapEnabled(), this);
        mSubscriptionRestoreUiNotifier = new SubscriptionRestoreUiNotifier(this, mAutomaticIapRestorer);

        WelcomeViewPresenter welcomeViewPresenter = null;
        PurchaseFlowViewPresenter purchaseFlowViewPresenter = null;
        PurchaseFlowViewPresenter purchaseFlowForUnknownIssue = null;
        // The paywall, welcome and purchase-flow presenters exist only when a news paywall and its
        // HTML assets are both configured. Otherwise all three stay null, and the IAP restorer
        // holder is configured without a purchase manager.
        if (newsPaywall != null && mNewsPaywallHtmlProvider.isConfigured()) {
            mPaywallHttpServer = new NewsArticleHttpServer(
                null,
                () -> NewsFeedProviderFactoryHolder.INSTANCE.getFactory().getMraidFileProvider().invoke(),
                Executors.newSingleThreadScheduledExecutor(),
                ExecutorPool.INSTANCE.getCpuExecutor(),
                0
            );
            // Stays running for the activity's lifetime until onDestroy stops it.
            mPaywallHttpServer.start();

            // The first lambda returns true when there is no automatic restorer or it is not
            // restoring paywall purchases automatically. The second sends restore results to
            // notifySubscriptionRestoreResult.
            final PaywallIapContext iapContext = new PaywallIapContext(
                () -> mAutomaticIapRestorer == null || !mAutomaticIapRestorer.getRestoringPaywallPurchasesAutomatically(),
                this::notifySubscriptionRestoreResult
            );

            // When the manager is ready it calls onPurchaseManagerReady with the Maggio flag
            // captured at creation.
            mPurchaseManager = mProductDetailManagerProvider.productDetailManager(this, iapContext,
                    purchases -> onPurchaseManagerReady(isMaggioEnabled, purchases));

            // Create a welcome screen presenter if applicable
            if (mNewsPaywallHtmlProvider.getWelcomeScreenFile() != null) {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                welcomeViewPresenter =
                        new WelcomeViewPresenter(
                                mPaywallHttpServer,
                                mNewsPaywallHtmlProvider,
                                modalViewContainer,
                                preferences,
                                mPurchaseManager,
                                iapContext,
                                newsPaywall);
            }

            // Setup listener for restored purchases
            final WelcomeViewPresenter restoredPurchasesPresenter = welcomeViewPresenter;
            iapContext.setRestoredActiveSubscriptionCallback(() -> {
                // Let the welcome presenter notify the user about restored purchases.
                if (restoredPurchasesPresenter != null) {
                    restoredPurchasesPresenter.notifyOnRestoredPurchases();
                }
                // Clear the callback after its first call.
                iapContext.setRestoredActiveSubscriptionCallback(null);
                return null;
            });

            // Create a purchase flow presenter if applicable
            final File signInScreenFile = mNewsPaywallHtmlProvider.getSignInScreenFile();
            // This presenter needs a sign-in screen file. Its access supplier reads the current
            // access-to-everything value every time it is called.
            if (signInScreenFile != null) {
                purchaseFlowViewPresenter =
                        new PurchaseFlowViewPresenter(
                                mPaywallHttpServer,
                                mNewsPaywallHtmlProvider,
                                signInScreenFile,
                                modalViewContainer,
                                newsPaywall,
                                iapContext,
                                () -> issueAccessProvider().accessToEverything().getStringValue(),
                                ""
                        );
                purchaseFlowViewPresenter.setListener(new PurchaseFlowInteractor(
                        purchaseFlowViewPresenter,
                        mPurchaseManager,
                        iapContext,
                        null
                ));
            }

            final File paywallScreenFile = mNewsPaywallHtmlProvider.getPaywallScreenFile();

            // The unknown-issue flow needs both an editions issue metadata URL in the config and a
            // paywall screen file. Its access supplier always returns IssueAccess.UNKNOWN's string
            // value.
            if (appConfig != null && appConfig.getEditionsIssueMetadataUrl() != null && paywallScreenFile != null) {
                purchaseFlowForUnknownIssue = new PurchaseFlowViewPresenter(
                        mPaywallHttpServer,
                        mNewsPaywallHtmlProvider,
                        paywallScreenFile,
                        modalViewContainer,
                        newsPaywall,
                        iapContext,
                        () -> IssueAccess.UNKNOWN.getStringValue(),
                        ""
                );

                purchaseFlowForUnknownIssue.setListener(new PurchaseFlowInteractor(
                        purchaseFlowForUnknownIssue,
                        mPurchaseManager,
                        iapContext,
                        null
                ));
            }
        } else {
            // Without a paywall the holder is configured with false and no purchase manager.
            // onPurchaseManagerReady, which passes true and the manager, runs only through the
            // paywall branch above.
            final IapRestorerHolder iapRestorerHolder = IapRestorerHolder.INSTANCE;
            iapRestorerHolder.configure(isMaggioEnabled, false, null, () -> this);
        }

        // Preview builds also hide the title and home icon of the platform action bar when one
        // exists.
        if (LibraryDeployment.isPreview()) {
            // Set up the action bar.
            final ActionBar actionBar = getActionBar();
            if (null != actionBar) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }

        // Every creation counts as an opportunity for the configured review prompt; with none
        // configured, nothing happens.
        final ReviewPromptManager reviewPromptManager = ReviewPromptManager.Companion.getConfiguredInstance();
        if (reviewPromptManager != null) {
            reviewPromptManager.opportunityToDisplayPrompt(this);
        }

        // The alerts coordinator gets this activity as context; onDestroy sets it back to null.
        EntitlementsAlertsCoordinatorHolder.INSTANCE.getEntitlementsAlertsCoordinator()
            .setContext(this);

        // A missing tab group list stays null, while missing tab configurations fall back to an
        // empty list. Both go to LibraryViewController unchanged.
        final List<TabGroupConfig> tabGroupList;
        if (appConfig != null && appConfig.tabGroups != null) {
            tabGroupList = Arrays.asList(appConfig.tabGroups);
        } else {
            tabGroupList = null;
        }

        final List<TabConfiguration> tabConfigurations;
        if (appConfig != null && appConfig.tabConfigurations != null) {
            tabConfigurations = Arrays.asList(appConfig.tabConfigurations);
        } else {
            tabConfigurations = new ArrayList<>();
        }

        final TabConfiguration[] filteredTabs = mUserProfile.getTabConfigurationsFilteredWithTabGroups();
        if (filteredTabs != null) {
            mNewsArticleProvider = new PushNewsArticleProvider(filteredTabs);
        }

        final NewsConfig newsConfig;
        // newsConfig is assigned inside the condition, only when appConfig is non-null. When a
        // news config exists, the opener controller becomes NewsArticleOpener's factory.
        if (appConfig != null && (newsConfig = appConfig.newsConfig) != null) {
            newsArticleOpenerController = new NewsArticleOpenerController(
                this,
                this,
                newsConfig.getArticlesLinkIdExtractorJs(),
                mUserProfile
            );
            NewsArticleOpener.Companion.setFactory(newsArticleOpenerController);
        }

        // The launch intent is checked now. Its show and open callbacks wait on the controller
        // subject, so they complete once the first config selection has built a controller.
        checkForNotificationIntent(appConfig);

        final WelcomeViewPresenter finalWelcomeViewPresenter = welcomeViewPresenter;
        final PurchaseFlowViewPresenter finalPurchaseFlowViewPresenter = purchaseFlowViewPresenter;
        final PurchaseFlowViewPresenter finalPurchaseFlowForUnknownIssue = purchaseFlowForUnknownIssue;
        // Each selection rebuilds the library view: the previous controller is torn down, a new
        // one is pushed to the subject, and a fresh NavigationCoordinator is published to both
        // holders before the initial modal views are shown. Errors are only logged, and onDestroy
        // disposes the subscription.
        mDisposeBag.add(ConfigSelectorHolder.INSTANCE.getSpecObservable()
            .subscribe(selection -> {
                        final boolean showCustomSeries;
                        // Custom series are enabled only for a Spec selection whose specification
                        // is enabled. Any other selection type turns them off.
                        if (selection instanceof ConfigSelector.Selection.Spec) {
                            showCustomSeries = ((ConfigSelector.Selection.Spec) selection).getSpecification().getEnable();
                        } else {
                            showCustomSeries = false;
                        }

                        final FragmentManager fragmentManager = getSupportFragmentManager();
                        final BottomNavigationView bottomNavigationView = findViewById(R.id.m_bottom_navigation_bar);
                        // Falls back to the default bottom tab bar configuration when the config
                        // has none.
                        final BottomTabBarConfiguration bottomTabBarConfiguration = (appConfig == null || appConfig.bottomTabBarConfiguration == null) ?
                                BottomTabBarConfiguration.Companion.defaultConfig() : appConfig.bottomTabBarConfiguration;
                        final boolean isMaggioEnabled1 = appConfig != null && appConfig.isMaggioEnabled();
                        final LibraryViewController previousController = libraryViewControllerBehaviorSubject.getValue();
                        if (previousController != null) {
                            // The old controller releases its views before the new one takes over
                            // the same fragment manager and navigation view.
                            previousController.onDestroyView();
                        }
                        final LibraryViewController controller = new LibraryViewController(LibraryActivity.this, fragmentManager, bottomNavigationView, bottomTabBarConfiguration, tabConfigurations, tabGroupList, isMaggioEnabled1, showCustomSeries);
                        libraryViewControllerBehaviorSubject.onNext(controller);
                        mNavigationCoordinator = new NavigationCoordinator(
                                privacyPolicyPresenter,
                                finalWelcomeViewPresenter,
                                finalPurchaseFlowViewPresenter,
                                finalPurchaseFlowForUnknownIssue,
                                mFragmentPresenter);
                        mNavigationCoordinatorHolder.setNavigationCoordinator(mNavigationCoordinator);
                        PaywallViewPresenterHolder.INSTANCE.setPaywallViewPresenter(mNavigationCoordinator);

                        // Also called from onResume; the coordinator decides whether the privacy
                        // policy or welcome view actually needs showing.
                        showInitialViewsFromNavigation();
                    }
                , Log::error));
    }

    @Override
    public void onDestroy() {
        // Disposing first stops late config selections from building a new controller during
        // teardown.
        mDisposeBag.dispose();

        // Each object created or registered in onCreate is released here.
        if (mPurchaseManager != null) {
            mPurchaseManager.dispose(LibraryActivity.this);
        }
        if (mAutomaticIapRestorer != null) {
            mAutomaticIapRestorer.invalidate();
        }
        final AdViewProviderRegistry registry = AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry();
        if (registry != null) {
            registry.updateContext(null);
        }

        if (mPaywallHttpServer != null) {
            mPaywallHttpServer.stop();
        }

        // The global holders are cleared so they no longer reference this activity's presenters or
        // context.
        PaywallViewPresenterHolder.INSTANCE.setPaywallViewPresenter(null);
        EntitlementsAlertsCoordinatorHolder.INSTANCE.getEntitlementsAlertsCoordinator().setContext(null);

        if (libraryViewControllerBehaviorSubject.getValue() != null) {
            libraryViewControllerBehaviorSubject.getValue().onDestroyView();
        }

        super.onDestroy();
    }

    @Override
    public void onIssueDownloadFailedWithNoEntitlements(final UUID issueId) {
        // Nothing happens until a coordinator exists. The paywall gets the catalog entry only when
        // the failed issue is the one being opened; any other failure passes null.
        if (mNavigationCoordinator != null) {
            final CatalogEntry catalogEntry;
            if (mOpeningIssue != null && mOpeningIssue.getUuid().equals(issueId)) {
                catalogEntry = mOpeningIssue;
            } else {
                catalogEntry = null;
            }
            mNavigationCoordinator.showPaywallViewIfNeeded(catalogEntry);
        }
    }

    @Override
    public void onIssueReady(final UUID issueId, final Intent intent) {
        if (intent == null) {
            Log.error("Null intent opening an issue.");
            return;
        }

        // Drops ready callbacks for another issue, repeats while the reader is already starting,
        // and callbacks after finishing. It also drops issues downloaded while downloadOrOpenIssue
        // left mOpeningIssue unset, so those are downloaded but not opened.
        if (mOpeningIssue == null || !mOpeningIssue.getUuid().equals(issueId) || mOpening || isFinishing()) {
            // we were not opening an issue...
            Log.debug("uri does not match expected, uri: " + issueId + ", mOeningIssue: " + mOpeningIssue + ", or already opening: " + mOpening + ", or isFinishing(): " + isFinishing());
            return;
        }

        // uri is what we seek, yay!
        Log.debug("opening reading activity");
        LibraryAnalytics.INSTANCE.write(
                IssueEventDecorator.decorate(
                        Event.create("Opened issue"),
                        new IssueAnalyticsInformation(mOpeningIssue)
                )
        );
        // Set before startActivity, so a second ready callback arriving now hits the check above.
        mOpening = true;

        // The reader intent gets the product tag, plus the spread selection colour and zoom factor
        // when a profile exists.
        intent.putExtra("ProductTag", mOpeningIssue.getProductTag());
        if (mUserProfile != null) {
            intent.putExtra(
                    "MaggioSpreadSelectionColor",
                    mUserProfile.getUIConfiguration().getColorsConfiguration().getSpreadSelectionFrameColor());
            intent.putExtra("MaggioCustomMaximumZoomFactor", mUserProfile.getZoomFactor());
        }
        startActivity(intent);
        mScreenTracker.currentScreenChanged("OpenIssue");

        // Cleared so a later ready callback for the same issue does not reopen it.
        mOpeningIssue = null;

        final ReviewPromptManager reviewPromptManager = ReviewPromptManager.Companion.getConfiguredInstance();
        if (reviewPromptManager != null) {
            // The issue open is counted for the review prompt, if one is configured.
            reviewPromptManager.getTracker().onUserOpenIssue();
        }
    }

    @Override
    public void onIssueSelected(final CatalogEntry issue, final View view, int positionInTab) {
        LibraryAnalytics.INSTANCE.write(
                IssueEventDecorator.decorate(
                        Event.create("Tapped Issue in grid").withAttribute("Tab", positionInTab),
                        new IssueAnalyticsInformation(issue)
                )
        );

        // Needs to be saved so it can be used after the sign in flow.
        mSelectedIssue = issue;

        // Cleared so a ready callback from an earlier request cannot open the previous issue while
        // this tap is handled.
        mOpeningIssue = null;
        openIssue(issue);
    }

    @Override
    public void onPause() {
        // Deferred open attempts are dropped when the screen leaves the foreground, and the
        // receiver registered in onResume is removed.
        mHandler.removeMessages(LibraryActivityMessages.MSG_OPEN_ISSUE.getValue());

        mBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // mOpening still being true means the user is returning from the reader that onIssueReady
        // started.
        if (mOpening) {
            mScreenTracker.currentScreenChanged("ClosingIssue");
        }

        if (isFinishing()) {
            // Ensure that we don't start anything new here.
            return;
        }

        mOpening = false;
        mIsInSyncHint = false;
        // Listens for three local broadcasts: issue open failure, sync start and sync end.
        final IntentFilter filter = new IntentFilter("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED");
        filter.addAction("fi.selbenix.maggio.library.intent.action.SYNC_START");
        filter.addAction("fi.selbenix.maggio.library.intent.action.SYNC_END");
        mBroadcastManager.registerReceiver(mLocalBroadcastReceiver, filter);

        final boolean isPreview = LibraryDeployment.isPreview();
        final boolean isAuthenticated = mUserProfile.isAuthenticated();

        // Preview builds require sign-in first: an unauthenticated preview user is sent to sign-in
        // unless a cancelled sign-in has already scheduled the finish. Everyone else gets a
        // purchase restore followed by an issue sync.
        if (!mIsFinishing && isPreview && !isAuthenticated) {
            ActivityHelpers.startSignInForResult(this);
            mScreenTracker.currentScreenChanged("PreviewSignIn");
        } else {
            synchronizeContent();
        }

        // Alerts and initial modal views are checked again on every resume; the alert methods
        // decide whether an alert repeats.
        showAppConfigAlertIfNeeded(mUserProfile);
        showIssuesJsonAlertIfNeeded(mUserProfile);
        showInitialViewsFromNavigation();
    }

    @Override
    public void onSignIn(CatalogEntry catalogEntry) {
        // keep_current_page reaches only the sign-in activity path; the modal sign-in view in
        // showLogin does not receive the bundle.
        final Bundle bundle = new Bundle();
        bundle.putBoolean("keep_current_page", true);

        showLogin(catalogEntry, bundle);
    }

    @Override
    public void onSpringboardIssueSelected(final String tabIdentifier) {
        // One-shot: it takes the first controller from the subject, switches to the tab, then
        // disposes its own container.
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.add(
            libraryViewControllerBehaviorSubject
                .firstElement()
                .subscribe(libraryViewController -> {
                    libraryViewController.showTab(tabIdentifier);
                    disposable.dispose();
                })
        );
    }

    public void openIssue(final CatalogEntry issue) {
        final boolean isPreview = LibraryDeployment.isPreview();

        // Preview builds skip the access check entirely.
        if (!isPreview && !hasAccessToIssue(issue)) {
            if (mIsInSyncHint) {
                Log.verbose("issue not authorized but sync in progress, delaying for a moment...");
                // The message carries the issue and is delivered after WAIT_SYNC_COMPLETE_MILLIS,
                // unless onPause removes it first.
                Message message = mHandler.obtainMessage(LibraryActivityMessages.MSG_OPEN_ISSUE.getValue(), issue);
                mHandler.sendMessageDelayed(message, WAIT_SYNC_COMPLETE_MILLIS);
            } else {
                // issue not authorized, lets try to pop up sign in UI...
                showDetailViewOrSignIn(issue);
            }

            return;
        }

        // Still subject to downloadOrOpenIssue's rule that the issue must be the selected one or
        // the one waiting for its purchase.
        downloadOrOpenIssue(issue);
    }

    private boolean hasAccessToIssue(CatalogEntry issue) {
        IssueAccess access = issueAccessProvider().accessToIssue(issue);
        // && binds tighter than ||, so HAS_ACCESS alone is enough, and UNKNOWN counts only for an
        // authenticated user. For example, UNKNOWN for an anonymous user returns false and leads
        // to purchase or sign-in UI.
        return access == IssueAccess.HAS_ACCESS || access == IssueAccess.UNKNOWN && mUserProfile.isAuthenticated();
    }

    private IssueAccessInformationProvider issueAccessProvider() {
        // Fetched on first use and cached. A null result is not cached, so it is fetched again on
        // the next call.
        if (mIssueAccessProvider == null) {
            mIssueAccessProvider = MultiEntitlementsProviderHolder.INSTANCE.getMultiEntitlementsProvider();
        }

        return mIssueAccessProvider;
    }

    private void showDetailView(CatalogEntry issue) {
        Uri uri = MaggioIssueUriProvider.INSTANCE.uriForIssue(issue);
        // An ACTION_VIEW intent carrying the issue URI, aimed explicitly at ProductDetailActivity;
        // the extras carry the product identifiers and the display data.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, ProductDetailActivity.class);
        intent.putExtra("single_product_id", issue.getSingleProductIdentifier());
        intent.putExtra("bundle_product", issue.getBundleProductIdentifier());
        intent.putExtra("subscription_product_ids", issue.getSubscriptionProductIdentifiers());
        intent.putExtra("purchases_description", issue.getPurchasesDescription());
        intent.putExtra("product_name", issue.getProductName());
        intent.putExtra("name", issue.getName());
        intent.putExtra("cover_image_url", issue.getCoverImageUrl());
        intent.putExtra("cover_image_size", issue.getCoverImageSize());
        intent.putExtra("description", issue.getDescription());
        // The detail screen offers login only when login is enabled, a login view is configured,
        // and the user is anonymous.
        boolean loginInProductDetails = mUserProfile.isUserLoginEnabled() && mUserProfile.hasLoginViewConfiguration();
        boolean isAnonymous = !mUserProfile.isAuthenticated();
        boolean requiresLogin = loginInProductDetails && isAnonymous;
        intent.putExtra("display_login", requiresLogin);
        // The result returns to onActivityResult under request code 4328.
        startActivityForResult(intent, 4328);
        mScreenTracker.currentScreenChanged("ShowDetail");
    }

    private void showDetailViewOrSignIn(CatalogEntry issue) {
        if (mUserProfile == null) {
            // Need UserProfile for next steps
            return;
        }

        // The IAP offer comes first when IAP is enabled and the issue contains IAP products.
        // Otherwise anonymous users get sign-in if login is set up. An authenticated user with no
        // access and no IAP products gets no UI at all.
        if (mUserProfile.isIapEnabled() && issue.getContainsIapProducts()) {
            showDetailView(issue);
        } else if (mUserProfile.isUserLoginEnabled() && mUserProfile.hasLoginViewConfiguration() && !mUserProfile.isAuthenticated()) {
            onSignIn(issue);
        }
    }

    void showInitialViewsFromNavigation() {
        if (mNavigationCoordinator != null) {
            // The welcome view is attempted only in the privacy policy step's completion callback,
            // so the two never show at the same time.
            mNavigationCoordinator.showModalPrivacyPolicyFragmentIfNeeded(() -> {
                mNavigationCoordinator.showModalWelcomeViewIfNeeded(() -> null);
                return null;
            });
        }
    }

    private void showIssuesJsonAlertIfNeeded(@NonNull final UserProfile userProfile) {
        final AlertConfiguration alertConfiguration = userProfile.issuesJsonAlertConfigurationStore.getAlertConfiguration();
        final String lastAlertIdentifier = userProfile.getLastIssuesJsonAlertIdentifier();

        // An alert without a title or identifier is only warned about. A valid alert shows when
        // nagType is 0 (on every call), when nothing is recorded, or when the recorded identifier
        // differs. Example: recorded "x", alert "x" with nagType 1 shows nothing, while nagType 0
        // shows it again.
        if (alertConfiguration != null && (alertConfiguration.title == null || alertConfiguration.identifier == null)) {
            // Title and identifier are required fields
            Log.warn("Alert configuration is missing required information.");
        } else if (alertConfiguration != null && (alertConfiguration.getNagType() == 0
                || lastAlertIdentifier == null || !alertConfiguration.identifier.equals(lastAlertIdentifier))) {

            // showAlert could fail.
            if (showAlert(alertConfiguration)) {
                // The identifier is recorded only after the dialog actually showed.
                userProfile.setLastIssuesJsonAlertIdentifier(alertConfiguration.identifier);
            }
        } else if (alertConfiguration == null || alertConfiguration.identifier == null) {
            // Reached only when there is no alert, so the record is removed and a future alert
            // with a previously used identifier will show again.
            userProfile.removeLastIssuesJsonAlertIdentifier();
        }
    }

    /**
     * Same rules as the issues-json alert but with its own recorded identifier. Without an app
     * config it returns before touching that record.
     */
    private void showAppConfigAlertIfNeeded(@NonNull final UserProfile userProfile) {
        final AppConfig appConfig = userProfile.getAppConfig();
        if (appConfig == null) {
            return;
        }

        final AlertConfiguration alertConfiguration = appConfig.alertConfiguration;
        final String lastAlertIdentifier = userProfile.getLastAlertIdentifier();

        if (alertConfiguration != null && (alertConfiguration.title == null || alertConfiguration.identifier == null)) {
            // Title and identifier are required fields
            Log.warn("Alert configuration is missing required information.");
        } else if (alertConfiguration != null && (alertConfiguration.getNagType() == 0
                || lastAlertIdentifier == null || !alertConfiguration.identifier.equals(lastAlertIdentifier))) {

            // showAlert could fail.
            if (showAlert(alertConfiguration)) {
                userProfile.setLastAlertIdentifier(alertConfiguration.identifier);
            }
        } else if (alertConfiguration == null || alertConfiguration.identifier == null) {
            userProfile.removeLastAlertIdentifier();
        }
    }

    /**
     * Two steps: the library view switches to the issue's product, and only in that step's
     * completion callback is the page stored and the issue opened. Both wait for the first
     * controller to exist.
     */
    private void showAndOpenIssue(final CatalogEntry catalogEntry, final int pageNumber) {
        final CompositeDisposable disposable = new CompositeDisposable();

        disposable.add(
            libraryViewControllerBehaviorSubject
                .firstElement()
                .subscribe(libraryViewController -> {
                    libraryViewController.showProduct(catalogEntry.getProductName(), catalogEntry.getUuid(), () -> {
                        showProductAtPosition(catalogEntry, pageNumber);
                        return null;
                    });
                    disposable.dispose();
                })
        );
    }

    void showProductAtPosition(final CatalogEntry catalogEntry, final int pageNumber) {
        // The page is stored before openIssue starts the download.
        storeCurrentPageIndexForIssue(catalogEntry.getGuid(), pageNumber);
        // Setting mSelectedIssue lets downloadOrOpenIssue accept this issue.
        mSelectedIssue = catalogEntry;
        openIssue(catalogEntry);
    }

    private void showAndOpenIssue(final String issueUuid, final int pageNumber) {
        // Without a catalog, or for a UUID the catalog does not contain, nothing happens.
        if (mIssueCatalog == null) {
            return;
        }

        // UUID.fromString throws IllegalArgumentException for text that is not in UUID form.
        final MaggioIssue issue = mIssueCatalog.issue(UUID.fromString(issueUuid));
        if (issue != null) {
            showAndOpenIssue(issue, pageNumber);
        }
    }

    void showIssue(final CatalogEntry catalogEntry) {
        final CompositeDisposable disposable = new CompositeDisposable();

        disposable.add(
                libraryViewControllerBehaviorSubject
                        .firstElement()
                        .subscribe(libraryViewController -> {
                            // Only switches to the product; the completion callback does nothing,
                            // so no issue is opened.
                            libraryViewController.showProduct(catalogEntry.getProductName(), catalogEntry.getUuid(), () -> null);
                            disposable.dispose();
                        })
        );
    }

    private void checkForNotificationIntent(final AppConfig appConfig) {
        final NewsRemoteArticlePresenter remoteArticlePresenter;
        if (
            appConfig != null &&
            appConfig.newsConfig != null &&
            appConfig.newsConfig.getRemoteArticlesConfig() != null
        ) {
            // A remote article presenter is created only when the news config includes remote
            // articles settings.
            remoteArticlePresenter = new NewsRemoteArticlePresenter(appConfig.newsConfig.getRemoteArticlesConfig());
        } else {
            remoteArticlePresenter = null;
        }
        // Hands the launch intent to the checker. Opening at a page goes through
        // onBookmarkSelected with the issue GUID, and showing without opening goes through
        // showIssue.
        new NotificationIntentChecker(
                this,
                mNewsArticleProvider,
                mUserProfile,
                mLocaleContext,
                mNotificationsManager,
                appConfig,
                (catalogEntry, pageIndex) -> {
                    onBookmarkSelected(catalogEntry.getGuid(), pageIndex);
                    return null;
                },
                catalogEntry -> {
                    showIssue(catalogEntry);
                    return null;
                },
                issueAccessProvider(),
                remoteArticlePresenter
        ).checkIntent(getIntent());
    }

    /**
     * Returns whether show() succeeded, so callers record an alert identifier only for a dialog
     * that appeared.
     */
    public boolean showAlert(final AlertConfiguration alertConfiguration) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final TextView titleView = new TextView(this);
        titleView.setText(alertConfiguration.title);
        final int paddingPixels = getResources().getDimensionPixelSize(R.dimen.m_activity_horizontal_margin);
        titleView.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
        // The dimension is read as whole pixels and applied in COMPLEX_UNIT_PX, so the size is not
        // scaled a second time.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.m_alert_font_size));
        builder.setCustomTitle(titleView);

        // A null buttons array is treated like an empty one, which gives a single neutral button
        // that only dismisses.
        final int buttonCount = alertConfiguration.buttons != null ? alertConfiguration.buttons.length : 0;
        if (buttonCount > 0) {
            final AlertConfiguration.Button[] buttons = alertConfiguration.buttons;
            final String[] buttonNames = new String[buttonCount];
            for (int buttonIndex = 0; buttonIndex < buttonCount; buttonIndex++) {
                buttonNames[buttonIndex] = buttons[buttonIndex].title;
            }
            // Each button becomes a list item, and which indexes the same array. A tapped item
            // opens its actionUrl when set; an item without one only closes the dialog.
            builder.setItems(buttonNames, (dialog, which) -> {
                final String actionUrl = buttons[which].actionUrl;
                if (actionUrl != null) {
                    CommonIntentLauncher.openUrl(actionUrl, LibraryActivity.this);
                }
            });
        } else {
            builder.setNeutralButton(mLocaleContext.getString(R.string.ui_neutral_button_title), null);
        }

        try {
            builder.create().show();

            return true;
        } catch (final Exception e) {
            Log.error(e);
            return false;
        }
    }

    @SuppressLint("ApplySharedPref")
    private void storeCurrentPageIndexForIssue(final String issueId, final int pageNumber) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(LibraryActivity.this).edit();
        // Stored zero-based under "lastPageIndex." plus the issue GUID in the default preferences;
        // for example, page 1 becomes 0 and page 12 becomes 11.
        editor.putInt("lastPageIndex." + issueId, pageNumber - 1);

        // commit writes synchronously, so the index is saved before openIssue runs.
        editor.commit();
    }

    private void syncIssuesAfterPurchase(@NonNull final Intent intent) {
        final Bundle data = new Bundle();
        data.putParcelable(KEY_SELECTED_ISSUE, intent.getData());

        // The purchase details from the result go to syncIssues; null skips the entitlement
        // refresh.
        final String purchaseDetails = intent.getStringExtra("purchase_details");

        data.putString("purchase_details", purchaseDetails);
        syncIssues(purchaseDetails);
    }

    private void showLogin(@Nullable final CatalogEntry catalogEntry, @Nullable final Bundle data) {
        final AppConfig appConfig = mUserProfile.getAppConfig();
        // The modal sign-in view is used only when the login view config is a paywall sign-in
        // configuration and a coordinator exists. Otherwise the sign-in activity starts with the
        // issue URI, or null, and the bundle.
        final boolean useMaggioView = appConfig != null
                && appConfig.loginViewConfiguration != null
                && appConfig.loginViewConfiguration.isPaywallSignInConfiguration();

        if (useMaggioView && mNavigationCoordinator != null) {
            mNavigationCoordinator.showModalSignInView(catalogEntry);
        } else {
            final Uri uri = catalogEntry != null ? MaggioIssueUriProvider.INSTANCE.uriForIssue(catalogEntry) : null;
            ActivityHelpers.startSignInForResult(this, uri, data);
            mScreenTracker.currentScreenChanged("ShowSignIn");
        }
    }

    private void showPurchaseToast(final int purchaseType) {
        final int toastMessageResId;
        switch (purchaseType) {
            case 0:
                toastMessageResId = R.string.ui_purchase_successful;
                break;
            case 1:
                toastMessageResId = R.string.ui_restore_successful;
                break;
            default:
                toastMessageResId = -1;
                Log.warn("Unknown purchase type.");
        }
        if (toastMessageResId != -1) {
            Toast.makeText(this, mLocaleContext.getString(toastMessageResId), Toast.LENGTH_LONG).show();
        }
    }

    private void configureUI() {
        // Caches the UI configuration and applies the status bar and window background colours; it
        // runs at creation and again on every app config update.
        mUiConfiguration = mUserProfile.getUIConfiguration();
        final ColorConfiguration colors = mUiConfiguration.getColorsConfiguration();

        final Window window = getWindow();

        window.setStatusBarColor(colors.getColorPrimaryDark());

        final Drawable windowBackground = new ColorDrawable(colors.getLibraryBackgroundColor());
        window.setBackgroundDrawable(windowBackground);
    }

    private void configureBookmarks() {
        // Returns silently when any piece is missing: profile, config, bookmarks config, URL, a
        // URL that parses, or the token refresher.
        if (mUserProfile == null || mUserProfile.getAppConfig() == null) {
            return;
        }

        if (mUserProfile.getAppConfig().bookmarksConfiguration == null) {
            return;
        }

        final String url = mUserProfile.getAppConfig().bookmarksConfiguration.getUrl();
        if (url == null) {
            return;
        }

        URL urlObject = null;
        try {
            urlObject = new URL(url);
        } catch (final MalformedURLException e) {
            // A malformed URL only prints the stack trace; the check below then returns.
            e.printStackTrace();
        }
        if (urlObject == null) {
            return;
        }

        if (mAuthorizationTokenRefresher == null) {
            return;
        }

        final BookmarksProviderHolder bookmarksProviderHolder = BookmarksProviderHolder.INSTANCE;
        bookmarksProviderHolder.configure(
                urlObject,
                AppdataNetworkingHolder.INSTANCE.getAppdataNetworking(),
                PreferenceManager.getDefaultSharedPreferences(this),
                mUserProfile,
                mAuthorizationTokenRefresher
        );

        // Configure comes first because refreshBookmarks reads the provider back from the holder.
        LibraryActivity.refreshBookmarks();
    }

    private void onPurchaseManagerReady(final boolean isMaggioEnabled, final PurchaseManager purchases) {
        // Paywall purchases are restored with the ready manager first, then the holder is
        // reconfigured with true and that manager.
        if (mAutomaticIapRestorer != null) {
            mAutomaticIapRestorer.restorePaywallPurchases(purchases);
        }
        IapRestorerHolder.INSTANCE.configure(isMaggioEnabled, true, purchases, () -> this);
    }

    private static void refreshBookmarks() {
        //Refresh bookmarks
        final BookmarksProvider bookmarksProvider = BookmarksProviderHolder.INSTANCE.bookmarksProvider();
        if (bookmarksProvider != null) {
            bookmarksProvider.refresh();
        }
    }

    private void synchronizeContent() {
        if (mAutomaticIapRestorer != null) {
            // With a restorer, Maggio purchases are restored and then issues are synced with the
            // resulting details, or with null, which skips the entitlement refresh. Without a
            // restorer, this method starts no sync.
            mAutomaticIapRestorer.restoreMaggioPurchases(purchaseDetails -> {
                if (purchaseDetails != null) {
                    syncIssues(purchaseDetails);
                } else {
                    syncIssues(null);
                }
                return null;
            });
        }
    }

    private void refreshEntitlements(@Nullable final String purchaseDetails) {
        // Both the provider and the details are needed; otherwise nothing is refreshed.
        if (mDistEntitlementsProvider != null && purchaseDetails != null) {
            mDistEntitlementsProvider.refreshEntitlements(purchaseDetails);
        }
    }

    /**
     * Typed to return Unit so it can be passed as a method reference in onCreate; it always
     * returns null. Results are dropped when no notifier exists.
     */
    Unit notifySubscriptionRestoreResult(InAppPurchaseDescriptions description, Boolean failed) {
        if (mSubscriptionRestoreUiNotifier != null) {
            mSubscriptionRestoreUiNotifier.notifyUserIfNeeded(description, failed);
        }

        return null;
    }

    private void onIssuesSyncCompleted() {
        // Opens only once access is granted. If a sync ends without access, the issue keeps
        // waiting and is checked again at the next type 300 SYNC_END.
        if (mIssueWaitingForPurchase != null && hasAccessToIssue(mIssueWaitingForPurchase)) {
            downloadOrOpenIssue(mIssueWaitingForPurchase);
            mIssueWaitingForPurchase = null;
        }
    }

    private void downloadOrOpenIssue(@Nullable final CatalogEntry issue) {
        if (issue == null) {
            return;
        }

        // A download request for an issue other than the selected or purchased one is declined.
        if (mSelectedIssue == null || !issue.getGuid().equals(mSelectedIssue.getGuid())) {
            // Accepted only when the GUID matches the selected issue or the one waiting for its
            // purchase. Example: after tapping A, a request for B is logged and dropped.
            if (mIssueWaitingForPurchase == null || !issue.getGuid().equals(mIssueWaitingForPurchase.getGuid())) {
                Log.verbose("downloadOrOpenIssue request for " + issue.getGuid() +
                        ", but another already selected: " + mSelectedIssue);
                return;
            }
        }

        Log.verbose("requesting download for issue: " + issue.getGuid());
        // Reference comparison. When a waiting issue exists and mSelectedIssue is a different
        // object or null, mOpeningIssue is left unset, so the download runs but onIssueReady will
        // not start the reader. After a purchase both fields hold the same object, so the issue
        // opens.
        if (mIssueWaitingForPurchase != null && mIssueWaitingForPurchase != mSelectedIssue) {
            Log.debug("Skip opening Issue.");
        } else {
            // Needs to be saved so it can be used all the way to onIssueReady()
            mOpeningIssue = issue;
        }
        // Cleared so one selection leads to at most one request; the next call needs a new
        // selection or a waiting purchase.
        mSelectedIssue = null;

        final IssueDownloader downloader = IssueDownloader.INSTANCE;

        // Acts as a toggle: a download starts if none is running for this issue, and a running one
        // is cancelled. A second request for an issue that is still downloading therefore stops
        // it.
        if (!downloader.isIssueDownloading(issue.getUuid())) {
            downloader.download(issue.getUuid(), this);
            LibraryAnalytics.INSTANCE.write(
                    IssueEventDecorator.decorate(
                            Event.create("Download button touched"),
                            new IssueAnalyticsInformation(issue)
                    )
            );
        } else {
            downloader.cancelDownload(issue.getUuid(), false);
            LibraryAnalytics.INSTANCE.write(
                    IssueEventDecorator.decorate(
                            Event.create("Stopped download"),
                            new IssueAnalyticsInformation(issue)
                    )
            );
        }
    }

    /**
     * Registered in onResume and removed in onPause, so broadcasts are handled only while the
     * screen is resumed.
     */
    private final BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED".equals(action)) {
                final String message = intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.MESSAGE");
                Toast.makeText(LibraryActivity.this, message, Toast.LENGTH_LONG).show();
            } else if ("fi.selbenix.maggio.library.intent.action.SYNC_START".equals(action)) {
                mIsInSyncHint = true;
            } else if ("fi.selbenix.maggio.library.intent.action.SYNC_END".equals(action)) {
                mIsInSyncHint = false;

                // A missing extra defaults to type 0 and failure, so an end broadcast without them
                // only clears the sync flag.
                final int syncType = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0);
                final boolean success = intent.getBooleanExtra("fi.selbenix.maggio.library.intent.extra.SYNC_SUCCESS", false);

                // Only sync type 300 can open a pending purchased issue, and the issues-json alert
                // is rechecked only after a successful sync of that type.
                if (syncType == 300) {
                    onIssuesSyncCompleted();
                    if (success) {
                        showIssuesJsonAlertIfNeeded(mUserProfile);
                    }
                }
            }
        }
    };
}
