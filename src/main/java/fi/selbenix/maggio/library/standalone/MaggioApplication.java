package fi.selbenix.maggio.library.standalone;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.Locale;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

import fi.kymensanomat.android.R;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AppdataNetworking;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.interfaces.NetworkMetrics;
import fi.selbenix.common.networking.NetworkStateProvider;
import fi.selbenix.editions.internal.ads.AdManagerHolder;
import fi.selbenix.editions.internal.event.AnalyticsEventWriter;
import fi.selbenix.editions.internal.io.AppdataNetworkingHolder;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.DebugMode;
import fi.selbenix.maggio.library.Librarian;
import fi.selbenix.maggio.library.LibraryDeployment;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.NativeRequestQueueProvider;
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.analytics.AnalyticsSessionIdCoordinator;
import fi.selbenix.maggio.library.analytics.ScreenIdCoordinator;
import fi.selbenix.maggio.library.assetpacks.AssetPackDownloader;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.io.AppConfigUpdate;
import fi.selbenix.maggio.library.notifications.NotificationRequestHandler;
import fi.selbenix.maggio.library.notifications.NotificationsManagerHolder;
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider;
import fi.selbenix.maggio.library.ui.ScreenTrackerHolder;
import fi.selbenix.maggio.library.util.AdsPrivateApi;
import fi.selbenix.maggio.library.util.FetchHolder;
import fi.selbenix.maggio.library.util.MaggioPrivateApi;
import fi.selbenix.maggio.library.util.PicassoHolder;
import fi.selbenix.maggio.library.util.PicassoOkHttpDownloader;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.okhttp3.Cache;
import fi.selbenix.okhttp3.OkHttpClient;
import fi.selbenix.okhttp3.Request;
import fi.selbenix.richiefetch.Fetch;

import nl.komponents.kovenant.android.KovenantAndroid;

/**
 * The app's Application: sets up crash reporting, debug mode, networking, the config store, analytics,
 * images, locale, ads and the reader, notifications and the user profile, then starts the launch
 * (the app config sync) that LaunchActivity waits for.
 */
public class MaggioApplication extends Application {

    /**
     * Kept here for the whole process: the parsed app config is refreshed through a live profile.
     */
    private UserProfile mUserProfile;

    @Override
    public void onCreate() {
        super.onCreate();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        Librarian.setUpCrashReportSystem(this);
        LibraryDeployment.setAssertDebugMode();
        // Before any networking is built: it may turn certificate pinning off.
        DebugMode.INSTANCE.setDebugModeIfNeeded(this, preferences);
        KovenantAndroid.startKovenant();

        final AppdataNetworking appdataNetworking = new AppdataNetworking(this);
        AppdataNetworkingHolder.INSTANCE.configure(appdataNetworking);
        NativeRequestQueueProvider.INSTANCE.configure(this);
        FetchHolder.INSTANCE.setFetch(new Fetch(new File(getFilesDir(), "fetch"), new File(getCacheDir(), "fetch-tmp"), appdataNetworking));

        AppConfigUpdate.INSTANCE.configure(this, new AssetPackDownloader());

        configurePicasso(this);

        LocaleContextHolder.INSTANCE.configure(new LocaleContext(this, Locale.getDefault()));
        ProductAccessInformationProvider.INSTANCE.configure(this);

        mUserProfile = UserProfile.newInstance(this);

        // Analytics: the reader's events go to the app's sink, which adds the session and screen ids.
        AnalyticsEventWriter.INSTANCE.configure(mUserProfile.getPageViewIncludesDuration(), LibraryAnalytics.INSTANCE::write);
        ScreenTrackerHolder.INSTANCE.getScreenTracker().addListener(new ScreenIdCoordinator());
        new AnalyticsSessionIdCoordinator().onStartSession();

        try {
            final AdManager adManager = AdsPrivateApi.createAdManager(this, getString(R.string.m_richie_app_id),
                    mUserProfile.storageLocation(), appdataNetworking);
            AdManagerHolder.INSTANCE.configure(adManager);
            // The app's own events go to the ad library's usage analytics, uploaded with its user token.
            LibraryAnalytics.INSTANCE.setEventSink(event -> {
                adManager.addUsageAnalyticsEvent(new JSONArray().put(event.getTitle()), new JSONObject(event.getAttributes()));
                return Unit.INSTANCE;
            });
            // A new Application (as in a test host) gets a reader of its own.
            MaggioPrivateApi.invalidateInstance();
            Maggio.configureInstance(adManager, ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), this);
        } catch (IllegalStateException e) {
            // Without the network permissions there are no ads and no reader; the app still starts.
            Librarian.reportError("Ad manager could not be created", e);
        }

        PushNotificationConfigProviderHolder.INSTANCE.configure(new PushNotificationConfigProvider(mUserProfile));
        // Only now: the handler reads the push config provider when it is first touched.
        NotificationRequestHandler.INSTANCE.configure(NativeRequestQueueProvider.INSTANCE.getNativeRequestQueue());
        NotificationsManagerHolder.INSTANCE.configure(this, this);

        MaggioStandalone.INSTANCE.create(this, mUserProfile, NotificationsManagerHolder.INSTANCE.getNotificationsManager());
        if (mUserProfile.storageLocation() == StorageOption.EXTERNAL && getExternalFilesDir(null) == null) {
            MaggioStandalone.INSTANCE.setSdCardMissing();
        } else {
            MaggioStandalone.INSTANCE.startResettingApp();
        }
    }

    /**
     * Image requests add nothing to the request and only log their timing.
     */
    private static final NetworkMetrics IMAGE_NETWORK_METRICS = new NetworkMetrics() {
        @Override
        public void configureRequest(Request.Builder builder) {
        }

        @Override
        public void onFinished(URL url, String method, int statusCode, Map<String, String> requestHeaders,
                               Map<String, String> responseHeaders, long durationMs, long bytesSent, long bytesReceived) {
            Log.verbose("Image " + url + " " + statusCode + " in " + durationMs + " ms");
        }
    };

    private static void configurePicasso(Application application) {
        final Cache cache = PicassoOkHttpDownloader.createDefaultCache(application);
        final OkHttpClient client = new OkHttpClient.Builder().cache(cache).build();
        final LruCache lruCache = new LruCache(application);
        final Picasso picasso = new Picasso.Builder(application)
                .downloader(new PicassoOkHttpDownloader(client, IMAGE_NETWORK_METRICS, new NetworkStateProvider(application)))
                .memoryCache(lruCache)
                .build();
        PicassoHolder.INSTANCE.configure(picasso, lruCache, cache);
    }
}
