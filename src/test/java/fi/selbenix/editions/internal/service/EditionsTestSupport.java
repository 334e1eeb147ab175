/*
 * Builds the editions library objects the way the app wires them together, for service tests run
 * against the stub server. One download queue is shared by the entitlements provider, LibrarySync
 * and IssueDownloader, and the four stores share the default shared preferences. The constructor
 * clears product access, registers the catalog globally, creates entitlements and sync on top of
 * it, configures the downloader, starts the reader on a real AdManager, and finally records every
 * local broadcast for sync start and end, download progress and open failure. Tests then use
 * waitFor, count, lastSyncEnd and syncAndWait, which pump the main looper while network answers
 * arrive from other threads.
 */
package fi.selbenix.editions.internal.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import fi.kymensanomat.android.R;
import fi.kymensanomat.stubserver.StubServer;
import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.AppdataNetworking;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider;
import fi.selbenix.editions.internal.model.IssuesEtagStore;
import fi.selbenix.editions.internal.model.IssuesHashStore;
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.editions.internal.model.PublisherDataStore;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.reader.Maggio;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Builds the e-paper library parts the way the app joins them, against the stub server.
 */
final class EditionsTestSupport {
    /**
     * Issue ids listed in the stub server's issues JSON; tests look them up in the catalog after a
     * sync.
     */
    static final UUID FREE_ISSUE = UUID.fromString("3f2b1c4e-0000-4000-8000-000000000001");
    static final UUID ENCRYPTED_PAID_ISSUE = UUID.fromString("3f2b1c4e-0000-4000-8000-000000000002");
    static final UUID WEEKLY_ISSUE = UUID.fromString("3f2b1c4e-0000-4000-8000-000000000003");

    final StubServer server;
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * The etag, hash, alert and publisher stores all read and write these same default
     * preferences.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    final URLDownloadQueue queue = new URLDownloadQueue("editions-test", context);
    final IssueCatalog catalog;
    final DistEntitlementsProvider entitlements;
    final IssuesEtagStore etagStore = new IssuesEtagStore(prefs);
    final IssuesHashStore hashStore = new IssuesHashStore(prefs);
    final IssuesJsonAlertConfigurationStore alertStore = new IssuesJsonAlertConfigurationStore(prefs);
    final PublisherDataStore publisherStore = new PublisherDataStore(prefs);
    final LibrarySync sync;
    /**
     * Copy-on-write, so count and lastSyncEnd can iterate it while the receiver appends new
     * broadcasts.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Set by startReader; tests pass it to cleanIssueDownloadDir.
     */
    AdManager adManager;

    EditionsTestSupport() throws Exception {
        server = StubServer.get();
        ProductAccessInformationProvider.INSTANCE.configure(context);
        // Clears any product access left by an earlier test; a sync fills it from the issues JSON,
        // as IssueAccessTest checks.
        ProductAccessInformationProvider.INSTANCE.setProductAccessInformation((String) null);
        // Variants in order of preference: LibrarySyncTest shows android_webp_1200 is chosen over
        // android_webp_1080 when an issue has both.
        catalog = new IssueCatalog(new File(context.getFilesDir(), "issues"), new String[]{"android_webp_1200", "android_webp_1080"});
        // Registered globally so that code which reaches the catalog through the holder sees this
        // instance.
        IssueCatalogHolder.INSTANCE.configure(catalog);
        entitlements = new DistEntitlementsProvider(context, queue, new URL(context.getString(R.string.editions_entitlements_url)), catalog,
                UserProfile.newInstance(context));
        sync = new LibrarySync(context, queue, new URL(context.getString(R.string.editions_issues_url)), catalog, entitlements,
                etagStore, hashStore, alertStore, publisherStore, UserProfile.newInstance(context));
        // The downloader is a singleton, so each support object reconfigures it with this queue
        // and context.
        IssueDownloader.INSTANCE.configure(context, queue, null);
        startReader();
        final IntentFilter filter = new IntentFilter(LibrarySync.ACTION_SYNC_START);
        filter.addAction(LibrarySync.ACTION_SYNC_END);
        filter.addAction(IssueDownloader.ACTION_DOWNLOAD_PROGRESS);
        filter.addAction(IssueDownloader.ACTION_ISSUE_OPEN_FAILED);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The reader as the app starts it: on an AdManager (made as AdsPrivateApi.createAdManager does). */
    private void startReader() throws Exception {
        final Application app = (Application) context;
        // Grants the network permissions before the AdManager is created.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // create is not public, so it is called by reflection with its exact parameter types.
        final Method create = AdManager.class.getDeclaredMethod("create", Application.class, String.class, StorageOption.class,
                IAppdataNetworking.class, boolean.class);
        create.setAccessible(true);
        adManager = (AdManager) create.invoke(null, app, "editions-test", StorageOption.INTERNAL, new AppdataNetworking(app), false);
        // Drops any reader instance from an earlier test before configuring one bound to this
        // AdManager.
        Maggio.invalidateInstance();
        Maggio.configureInstance(adManager, ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), app);
    }

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds, failing the test with "timed out".
        final long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs work posted to the main thread, such as local broadcasts and callbacks;
            // the short sleep lets network threads make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle flushes main-thread work posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the most recent SYNC_END, or null if none has been received.
     */
    Intent lastSyncEnd() {
        Intent end = null;
        for (final Intent intent : broadcasts) {
            if (LibrarySync.ACTION_SYNC_END.equals(intent.getAction())) end = intent;
        }
        return end;
    }

    long count(String action) {
        return broadcasts.stream().filter(i -> action.equals(i.getAction())).count();
    }

    /** Syncs and waits for its SYNC_END; returns its success flag. */
    boolean syncAndWait() throws InterruptedException {
        // Counts SYNC_END broadcasts before starting, so an end left over from an earlier sync
        // can't satisfy the wait.
        final long ends = count(LibrarySync.ACTION_SYNC_END);
        sync.syncIssues();
        waitFor(() -> count(LibrarySync.ACTION_SYNC_END) > ends);
        // A missing success extra reads as false.
        return lastSyncEnd().getBooleanExtra(LibrarySync.EXTRA_SYNC_SUCCESS, false);
    }
}
