/*
 * Runs at most one issues sync at a time per instance. syncIssues sets a flag under the object's
 * lock, sends the start broadcast and queues a conditional GET; the download's listener then runs
 * onIssuesDownloaded and finally finishSync, which clears the flag and reports the result.
 * onIssuesDownloaded tells apart a 304, a failure, a body whose SHA-256 matches the last applied
 * one, and a new body that goes to the catalog and storeExtras. The ETag and hash stores carry
 * state between runs and are written only after a body has been applied or confirmed, so a failed
 * run leaves both as they were.
 */
package fi.selbenix.editions.internal.service;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider;
import fi.selbenix.editions.internal.entitlements.EntitlementsSource;
import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.editions.internal.model.IssuesEtagStore;
import fi.selbenix.editions.internal.model.IssuesHashStore;
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore;
import fi.selbenix.editions.internal.model.PublisherData;
import fi.selbenix.editions.internal.model.PublisherDataStore;
import fi.selbenix.maggio.library.UserProfile;

import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Fetches the issues JSON and updates the catalog, the issues JSON alert, the publisher data and
 * the account's product access from it. A sync is announced with the SYNC_START and SYNC_END
 * local broadcasts (sync type 300).
 */
public class LibrarySync {
    /**
     * Broadcast receivers filter on these names; SYNC_START carries only the sync type, while
     * SYNC_END also carries the boolean success extra.
     */
    public static final String ACTION_SYNC_START = "fi.selbenix.maggio.library.intent.action.SYNC_START";
    public static final String ACTION_SYNC_END = "fi.selbenix.maggio.library.intent.action.SYNC_END";
    public static final String EXTRA_SYNC_TYPE = "fi.selbenix.maggio.library.intent.extra.SYNC_TYPE";
    public static final String EXTRA_SYNC_SUCCESS = "fi.selbenix.maggio.library.intent.extra.SYNC_SUCCESS";
    public static final int SYNC_TYPE_ISSUES = 300;

    private final Context mContext;
    private final IUrlDownloadQueue mDownloadQueue;
    private final URL mIssuesUrl;
    private final IssueCatalog mIssueCatalog;
    private final DistEntitlementsProvider mDistEntitlementsProvider;
    private final IssuesEtagStore mEtagStore;
    private final IssuesHashStore mHashStore;
    private final IssuesJsonAlertConfigurationStore mAlertConfigurationStore;
    private final PublisherDataStore mPublisherDataStore;
    private final UserProfile mUserProfile;
    /**
     * Each instance has its own single worker thread, which is handed to every URLDownload it
     * builds.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guarded by this object's lock: set in the synchronized syncIssues and cleared inside
     * finishSync's synchronized block, so calls in between return at once without a second
     * broadcast or download.
     */
    private boolean mSyncing;

    public LibrarySync(Context context, IUrlDownloadQueue downloadQueue, URL issuesUrl, IssueCatalog issueCatalog,
                       DistEntitlementsProvider distEntitlementsProvider, IssuesEtagStore etagStore,
                       IssuesHashStore hashStore, IssuesJsonAlertConfigurationStore alertConfigurationStore,
                       PublisherDataStore publisherDataStore, UserProfile userProfile) {
        mContext = context.getApplicationContext();
        mDownloadQueue = downloadQueue;
        mIssuesUrl = issuesUrl;
        mIssueCatalog = issueCatalog;
        mDistEntitlementsProvider = distEntitlementsProvider;
        mEtagStore = etagStore;
        mHashStore = hashStore;
        mAlertConfigurationStore = alertConfigurationStore;
        mPublisherDataStore = publisherDataStore;
        mUserProfile = userProfile;
    }

    /**
     * Starts a sync unless one is running.
     */
    public synchronized void syncIssues() {
        if (mSyncing) {
            return;
        }
        mSyncing = true;
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ACTION_SYNC_START).putExtra(EXTRA_SYNC_TYPE, SYNC_TYPE_ISSUES));

        final URLDownload download = new URLDownload(mIssuesUrl, null, mExecutor);
        // The signed-in account's product access comes with the issues JSON.
        final String authorization = mUserProfile.getAuthorization();
        if (authorization != null) {
            download.setRequestHeader("Authorization", authorization);
        }
        final String etag = mEtagStore.getEtag();
        // A 304 only helps while the catalog it confirms is here.
        if (etag != null && (!mIssueCatalog.getIssues().isEmpty() || mIssueCatalog.load())) {
            download.setRequestHeader("If-None-Match", etag);
        }
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception e) {
                // Starts false so that an exception thrown from onIssuesDownloaded still ends the
                // sync through finally, as a failure, before the exception propagates.
                boolean ok = false;
                try {
                    ok = onIssuesDownloaded(download, e);
                } finally {
                    finishSync(ok);
                }
            }
        });
        mDownloadQueue.queueDownload(download);
    }

    private boolean onIssuesDownloaded(URLDownload download, Exception e) {
        final int status = download.getHttpStatusCode();
        // Not modified: the catalog, hash and ETag stay as they are, and the sync counts as a
        // success.
        if (status == 304) {
            Log.debug("issues not modified");
            return true;
        }
        // Any other status, such as 500, fails the sync and leaves the hash and ETag unchanged.
        if (status != 200) {
            Log.warn("issues sync failed, status: " + status, e);
            return false;
        }
        final String json = download.getResponseAsUTF8String();
        final String hash = Helpers.sha256Hash(json);
        // Same bytes as the last applied body: the catalog is not rebuilt, but the new ETag is
        // still stored so the next request can get a 304. A null hash or an empty catalog falls
        // through to a full update.
        if (hash != null && hash.equals(mHashStore.getHash()) && !mIssueCatalog.getIssues().isEmpty()) {
            Log.debug("issues unchanged");
            mEtagStore.setEtag(download.getEtag());
            return true;
        }
        // storeExtras runs only after the catalog update returns; a throw from either one skips
        // storing the hash and ETag, so the next sync fetches and applies the body again.
        try {
            mIssueCatalog.update(json);
            storeExtras(json);
        } catch (Exception parseError) {
            Log.error("issues JSON does not parse", parseError);
            return false;
        }
        mHashStore.setHash(hash);
        mEtagStore.setEtag(download.getEtag());
        return true;
    }

    /**
     * The keys beside "issues": "alert", "publisher" and "product_access". A missing alert
     * clears the stored one.
     */
    private void storeExtras(String json) {
        final JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) {
            // A root that is not an object, such as an array, clears the alert and leaves
            // publisher data and product access untouched.
            mAlertConfigurationStore.setAlertConfiguration(null);
            return;
        }
        final JsonObject object = root.getAsJsonObject();
        final Gson gson = new Gson();
        mAlertConfigurationStore.setAlertConfiguration(gson.fromJson(object.get("alert"), AlertConfiguration.class));
        // Unlike the alert, publisher data is overwritten only when the key is present; a missing
        // key keeps the stored data.
        if (object.has("publisher")) {
            mPublisherDataStore.setPublisherData(gson.fromJson(object.get("publisher"), PublisherData.class));
        }
        if (object.has("product_access") && mDistEntitlementsProvider != null) {
            // The value is rewrapped under its own key, e.g. {"product_access": …}, so the
            // provider gets a one-key object instead of the whole issues JSON.
            final JsonObject productAccess = new JsonObject();
            productAccess.add("product_access", object.get("product_access"));
            mDistEntitlementsProvider.updateProductAccess(productAccess.toString(), EntitlementsSource.LOGIN);
        }
    }

    private void finishSync(boolean success) {
        synchronized (this) {
            // The flag is cleared before SYNC_END is built, and the broadcast goes out after the
            // lock is released, so a receiver of SYNC_END can start the next sync.
            mSyncing = false;
        }
        final Intent intent = new Intent(ACTION_SYNC_END);
        intent.putExtra(EXTRA_SYNC_TYPE, SYNC_TYPE_ISSUES);
        intent.putExtra(EXTRA_SYNC_SUCCESS, success);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
