/*
 * Drives the launch as a chain of main-thread callbacks. fetchAppConfig hands a ConfigResult to
 * storeAppConfig, and startAppConfigSync uses it to choose success, an offline fallback or a
 * LaunchError. On success, onAppConfigSynced configures the holders, waits for the asset pack, and
 * continueLaunch zips the config with the user token. updateAppConfig reuses the same fetch and
 * store for later refreshes, but it only reconfigures and reports a boolean; it never touches the
 * launch listener. The stored config and its ETag live in UserProfile, while newsConfigured and
 * the issue catalog's directory keep the one-time parts from being rebuilt on each refresh.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.os.Handler
import android.os.Looper
import fi.kymensanomat.android.R
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProviderHolder
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore
import fi.selbenix.editions.internal.model.PublisherDataStore
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.LibrarySync
import fi.selbenix.editions.internal.service.LibrarySyncHolder
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.googleads.GoogleAdViewProvider
import fi.selbenix.maggio.library.ads.AdViewProviderRegistry
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProviderHolder
import fi.selbenix.maggio.library.n3k.ConfigSelector
import fi.selbenix.maggio.library.n3k.ConfigSelectorHolder
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.model.VariantConfigurator
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.io.AppConfigUpdate
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.login.authentication.AuthenticatorCreator
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.ads.NormalClock
import fi.selbenix.maggio.library.entitlements.MultiEntitlementsProviderHolder
import fi.selbenix.maggio.library.n3k.DriverFactory
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.FeedStylingControllerHolder
import fi.selbenix.maggio.library.n3k.TypefaceMetrics
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.paywall.NewsPaywallHolder
import android.preference.PreferenceManager
import android.text.format.DateFormat
import java.io.File
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.reviews.ReviewPromptManager
import fi.selbenix.maggio.library.reviews.ReviewPromptTracker
import fi.selbenix.maggio.library.service.AppConfigUpdater
import fi.selbenix.maggio.library.service.AppConfigUpdaterHolder
import fi.selbenix.maggio.library.util.AdsPrivateApi
import fi.selbenix.okhttp3.Call
import fi.selbenix.okhttp3.Callback
import fi.selbenix.okhttp3.OkHttpClient
import fi.selbenix.okhttp3.Request
import fi.selbenix.okhttp3.Response
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.IOException
import java.net.URL
import java.util.concurrent.Executor

/**
 * Runs the app launch: syncs the app config from the config server (with its ETag), fills the
 * config-driven holders, downloads the asset pack, gets the analytics user token, and then lets
 * ContinueLaunchResultHandler finish. Callbacks reach the launch listener on the main thread.
 */
class MaggioStandaloneApp(
    private val application: Application,
    private val userProfile: UserProfile,
    private val notificationsManager: NotificationsManager
) : AppConfigUpdater {

    /**
     * fail passes the LaunchError's code here, e.g. "101" when the config download fails and no
     * stored config is available to fall back on.
     */
    interface AppLaunchListener {
        fun onAppInitializationFailed(errorCode: String)
        fun onAppReadyToLaunch()
    }

    /**
     * While this is null, a failed launch is reported only through launchLogListener.
     */
    var appLaunchListener: AppLaunchListener? = null

    val launchLogListener: AppLaunchLogListener = MaggioLaunchLogListenerHolder

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Posts each task to the main looper; the config-fetch and asset-pack callbacks go through it,
     * so their completions, the holder setup and the listener calls below run on the main thread.
     */
    private val mainExecutor = Executor { mainHandler.post(it) }
    private val httpClient = OkHttpClient()
    private val assetPackDownloader = AssetPackDownloader()
    private val reviewPromptTracker = ReviewPromptTracker(
        android.preference.PreferenceManager.getDefaultSharedPreferences(application)
    )

    init {
        // Registers this object as the AppConfigUpdater; the login state lambda reads userProfile
        // on each call rather than once.
        AppConfigUpdaterHolder.configure(this)
        Provider.INSTANCE.loginStateProvider.set(LoginStateProvider { userProfile.isAuthenticated })
    }

    /**
     * The three outcomes of one config request; Downloaded keeps the raw body and the ETag header,
     * which is null when the server sends none.
     */
    private sealed class ConfigResult {
        class Downloaded(val json: String, val etag: String?) : ConfigResult()
        object NotModified : ConfigResult()
        class Failed(val reason: String) : ConfigResult()
    }

    /**
     * Fetches the app config, sending the stored ETag. The result arrives on the main thread.
     */
    private fun fetchAppConfig(completion: (ConfigResult) -> Unit) {
        val builder = Request.Builder().url(application.getString(R.string.m_app_config_url))
        // The ETag only counts while the config it belongs to is stored.
        val etag = userProfile.appConfigETag
        // For example, a stored ETag with no stored config gives a plain GET, because a 304 would
        // leave no config to use.
        if (etag != null && userProfile.hasAppConfig()) {
            builder.header("If-None-Match", etag)
        }
        // OkHttp runs both callbacks on its own threads; each one posts its completion to the main
        // thread.
        httpClient.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainExecutor.execute { completion(ConfigResult.Failed(e.toString())) }
            }

            override fun onResponse(call: Call, response: Response) {
                // peekBody, not body: the relocated OkHttp's Kotlin metadata still names okhttp3, so
                // the body property would compile to a getter the jar doesn't have.
                val result = try {
                    // use closes the response even when reading the body throws.
                    response.use {
                        when {
                            // 304 falls outside OkHttp's 2xx success range, so it needs its own
                            // branch; any other non-2xx code becomes Failed with a reason such as
                            // "HTTP 500".
                            it.code == 304 -> ConfigResult.NotModified
                            // peekBody with Long.MAX_VALUE reads the whole body with no size cap.
                            it.isSuccessful -> ConfigResult.Downloaded(it.peekBody(Long.MAX_VALUE).string(), it.header("ETag"))
                            else -> ConfigResult.Failed("HTTP ${it.code}")
                        }
                    }
                } catch (e: IOException) {
                    // A read error becomes a Failed result, so the completion is still posted,
                    // just as for a network failure.
                    ConfigResult.Failed(e.toString())
                }
                mainExecutor.execute { completion(result) }
            }
        })
    }

    /**
     * Stores a downloaded config; answers whether a config is in place afterwards.
     */
    private fun storeAppConfig(result: ConfigResult, completion: (Boolean) -> Unit) {
        when (result) {
            is ConfigResult.Downloaded -> AppConfigUpdate.setAppConfig(result.json, result.etag) { ok ->
                completion(ok && storedAppConfig() != null)
            }
            // A 304 can only follow a request that sent the ETag, and fetchAppConfig sends it only
            // while a config is stored, so this normally finds one.
            ConfigResult.NotModified -> completion(storedAppConfig() != null)
            is ConfigResult.Failed -> {
                Log.warn("App config download failed: ${result.reason}")
                completion(false)
            }
        }
    }

    /**
     * The parsed config, only while one is stored.
     */
    private fun storedAppConfig(): AppConfig? = if (userProfile.hasAppConfig()) userProfile.appConfig else null

    /**
     * Traced outcomes: a stored download, or a 304 with a config, continues; Failed with an
     * earlier config continues offline; Failed without one ends with code 101; anything else, such
     * as a download that does not store, ends with 102.
     */
    fun startAppConfigSync() {
        launchLogListener.onLogChanged("Syncing app config")
        fetchAppConfig { result ->
            storeAppConfig(result) { ok ->
                val config = storedAppConfig()
                when {
                    ok && config != null -> onAppConfigSynced(config)
                    // Offline start with the config stored by an earlier launch.
                    result is ConfigResult.Failed && config != null -> onAppConfigSynced(config)
                    // Reached only when no config is stored. A Downloaded result whose store fails
                    // ends with 102 below, even if storedAppConfig still returns an earlier
                    // config.
                    result is ConfigResult.Failed -> fail(LaunchError.APP_CONFIG_DOWNLOAD_FAILED)
                    else -> fail(LaunchError.APP_CONFIG_NOT_VALID)
                }
            }
        }
    }

    /**
     * Refresh path: the holders are reconfigured from whatever config userProfile holds, even
     * after a failed fetch, and only the boolean is passed back; no launch step or error is
     * reported.
     */
    override fun updateAppConfig(completion: (success: Boolean) -> Unit) {
        fetchAppConfig { result ->
            storeAppConfig(result) { ok ->
                userProfile.appConfig?.let { configureFromAppConfig(it) }
                completion(ok)
            }
        }
    }

    private fun fail(error: LaunchError) {
        // The enum name goes to the log and the code goes to the listener, e.g.
        // APP_CONFIG_NOT_VALID and "102".
        launchLogListener.onLogChanged("Launch failed: ${error.name}")
        appLaunchListener?.onAppInitializationFailed(error.code)
    }

    private fun onAppConfigSynced(config: AppConfig) {
        launchLogListener.onLogChanged("App config synced")
        launchLogListener.onStepCompleted(LaunchCompletedSteps.APP_CONFIG_SYNCED.value)
        configureFromAppConfig(config)
        // A failed asset-pack download is only logged: the 70 step is still reported and the
        // launch continues on the main thread.
        assetPackDownloader.downloadAssetPack(application, config.assetPackManifestUrl) { ok ->
            mainExecutor.execute {
                if (!ok) {
                    Log.warn("Asset pack download failed")
                }
                launchLogListener.onStepCompleted(LaunchCompletedSteps.ASSET_PACK_DOWNLOADED.value)
                continueLaunch(config)
            }
        }
    }

    /**
     * Fills the holders that follow the app config.
     */
    private fun configureFromAppConfig(config: AppConfig) {
        // The config object itself serves as the tab group config.
        Provider.INSTANCE.tabGroupConfigProvider.set(config)
        UrlDownloadQueueSettingsPrivateApi.setErrorReportingDisabledMethod(config.isNetworkErrorReportingDisabled)
        config.externalAuthenticators?.let {
            AuthenticatorCreator.createAuthenticators(EXTERNAL_AUTHENTICATOR_CLASS_NAMES, it, application)
        }
        ReviewPromptManager.configure(config.reviewPromptConfig, reviewPromptTracker)
        // The reader follows the config: crosswords, and which kinds of ads the e-paper shows.
        if (Maggio.isInstanceConfigured()) {
            // enableCrosswords is nullable, and null counts as off.
            Maggio.getInstance().setEnableCrosswords(config.enableCrosswords == true)
            Maggio.getInstance().setDisablePreplacedAds(config.getEpaperAdPlacementMode() == EpaperAdPlacementMode.SLOT_ONLY)
        }
        // The downloader gets the mode whether or not the reader is configured.
        IssueDownloader.INSTANCE.setAdPlacementMode(config.getEpaperAdPlacementMode())
        configureNews(config)
        configureLibrary(config)
    }

    /**
     * Evaluated on each call, so it returns null until the ad manager is configured and the MRAID
     * file afterwards.
     */
    private val mraidFile: () -> File? = {
        if (AdManagerHolder.INSTANCE.isConfigured) AdsPrivateApi.getMraidFile(AdManagerHolder.INSTANCE.adManager()) else null
    }
    /**
     * Set on the first configureNews call; later config updates only replace the paywall.
     */
    private var newsConfigured = false

    /**
     * News: the feed layout spec follows the config and asset pack by itself, so its selector, the
     * feed layout controllers and the feed providers are made once; the paywall follows the config.
     */
    private fun configureNews(config: AppConfig) {
        if (!newsConfigured) {
            newsConfigured = true
            // This app's profile feeds the selector (a test host makes an app per test).
            ConfigSelectorHolder.inject(ConfigSelector.makeLive(userProfile))
            val articleDateFormatter = NewsArticleDateFormatter(DateFormatter(DateFormat.is24HourFormat(application)))
            FeedStylingControllerHolder.setFactory { FeedStylingController(DriverFactory(articleDateFormatter, NormalClock(), TypefaceMetrics())) }
            NewsFeedProviderFactoryHolder.configure(application, userProfile, NativeRequestQueueProvider.nativeRequestQueue, mraidFile)
        }
        // Rebuilt on every call; a config without paywallConfiguration sets null, which removes
        // any paywall from an earlier config.
        NewsPaywallHolder.paywall = config.paywallConfiguration?.let {
            NewsPaywall(PreferenceManager.getDefaultSharedPreferences(application),
                MultiEntitlementsProviderHolder.getMultiEntitlementsProvider(), it.freeArticleCount, it.meterDisplayConfig)
        }
    }

    /**
     * The e-paper library's parts (catalog, entitlements, sync, downloader), made once per storage
     * location, and the holders of the main screen.
     */
    private fun configureLibrary(config: AppConfig) {
        // Registered once, with the Google ad view provider only; a registry already set elsewhere
        // is kept.
        if (AdViewProviderRegistryHolder.adViewProviderRegistry == null) {
            AdViewProviderRegistryHolder.adViewProviderRegistry = AdViewProviderRegistry().apply { register(GoogleAdViewProvider(null)) }
        }
        // DataStorage falls back to the internal files dir when external storage is chosen but
        // absent, so this is never null.
        val issuesDirectory = DataStorage.issuesCacheDir(application, userProfile.storageLocation())
        // Made again after a storage change, whose restart runs the sync in this process.
        if (IssueCatalogHolder.INSTANCE.issueCatalog?.issuesDirectory == issuesDirectory) return
        val prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(application)
        val networking = AppdataNetworkingHolder.INSTANCE.appdataNetworking
        val catalog = IssueCatalog(issuesDirectory,
            VariantConfigurator.buildPrioritizedSupportedVariantsList(application))
        // Loaded before the holder is set, so anyone reading the holder sees the issues already
        // stored on disk.
        catalog.load()
        IssueCatalogHolder.INSTANCE.configure(catalog)
        val entitlements = DistEntitlementsProvider(application, networking,
            URL(application.getString(R.string.editions_entitlements_url)), catalog, userProfile)
        DistEntitlementsProviderHolder.INSTANCE.configure(entitlements)
        IapVerifyEntitlementsProviderHolder.configure(IapVerifyEntitlementsProvider(prefs))
        // The config's issue list URL takes precedence, and the resource URL is used when the
        // config has none. The appdata networking object serves as the download queue.
        LibrarySyncHolder.INSTANCE.configure(LibrarySync(application, networking,
            URL(config.editionsIssueListUrl ?: application.getString(R.string.editions_issues_url)), catalog, entitlements,
            IssuesEtagStore(prefs), IssuesHashStore(prefs), IssuesJsonAlertConfigurationStore(prefs), PublisherDataStore(prefs), userProfile))
        IssueDownloader.INSTANCE.configure(application, networking, IssueDownloadErrorHandler())
    }

    /**
     * Emits one value and completes in each branch, giving an empty string when ads are not
     * configured or the token download fails, so neither case leaves the zip below waiting.
     */
    private fun userToken(): Observable<Any> = Observable.create { emitter ->
        if (!AdManagerHolder.INSTANCE.isConfigured) {
            emitter.onNext("")
            emitter.onComplete()
            return@create
        }
        AdsPrivateApi.getUserToken(AdManagerHolder.INSTANCE.adManager(), object : IAnalyticsUserTokenDownloader.TokenListener {
            override fun onReceivedToken(token: String) {
                emitter.onNext(token)
                emitter.onComplete()
            }

            override fun onFailedTokenDownload() {
                // Analytics goes without a token; the launch goes on.
                Log.warn("User token download failed")
                emitter.onNext("")
                emitter.onComplete()
            }
        })
    }

    /**
     * The continue-launch steps: [0] the app config, [1] the analytics user token.
     */
    private fun continueLaunch(config: AppConfig) {
        // Observable.just emits the config at once, so the zip waits only for the token.
        val steps: List<Observable<Any>> = listOf(Observable.just<Any>(config), userToken())
        // zip emits one list once each source has emitted; the list is moved to the main thread
        // before the handler runs, and any error from the steps or the handler ends the launch
        // with code 100.
        Observable.zip(steps) { results -> results.toList() }
            .observeOn(Schedulers.from(mainExecutor))
            .map(MaggioStandaloneAppFunctionAdapter(ContinueLaunchResultHandler(ContinueLaunchStep(this))))
            .subscribe({ }, { error ->
                Log.error(error)
                fail(LaunchError.UNKNOWN)
            })
    }

    fun setUserTokenInAnalytics(token: String) {
        // Passes the token to LibraryAnalytics as one external attribute under a fixed key.
        LibraryAnalytics.addExternalAttributes(mapOf("RichieUserToken" to token))
    }

    fun configurePaywallHtmlProvider() {
        // Without a downloaded asset pack, nothing is configured.
        val assetPack = AssetPackHolder.assetPack ?: return
        AssetPackHtmlProvider.configure(assetPack, mraidFile)
    }

    fun refreshContentAfterLaunch() {
        notificationsManager.updateRegistration()
    }

    fun registerLaunchEvent() {
        reviewPromptTracker.onAppLaunch()
        LibraryAnalytics.write(Event.create("App launched"))
    }

    companion object {
        /**
         * External login providers this app ships; the config's external_authenticators picks
         * which of them are used.
         */
        private val EXTERNAL_AUTHENTICATOR_CLASS_NAMES = arrayOf<String>()
    }
}
