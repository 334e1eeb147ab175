/*
 * Decides whether the user may open catalog issues, based on product access information held by
 * the ProductAccessInformationProvider singleton, and keeps that information current. The
 * constructor configures that singleton and registers itself as its update listener. New access
 * enters through updateProductAccess, either directly or after refreshEntitlements posts purchase
 * details and gets an HTTP 200 answer. Stored changes come back through onProductAccessUpdated and
 * go out to the registered listeners. Parse and request failures go to the listeners' failure
 * method instead. The source of the last stored access is kept in shared preferences and reported
 * by getIdentifier.
 */
package fi.selbenix.editions.internal.entitlements;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.MaggioIssue;
import fi.selbenix.editions.internal.model.ProductAccessInformation;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.maggio.library.UserProfile;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Issue access from the distribution service: the per-product access ("product_access") that comes
 * with the issues JSON for the signed-in account, or from the entitlements service for purchases.
 * It is kept by ProductAccessInformationProvider.
 */
public class DistEntitlementsProvider implements IssueAccessInformationProvider, ProductAccessInformationProvider.UpdateListener {
    /**
     * Preferences key holding the EntitlementsSource name of the last accepted update; it is read
     * back with valueOf, so only enum names are written to it.
     */
    private static final String KEY_SOURCE = "fi.selbenix.editions.internal.entitlements.DistEntitlementsProvider.SOURCE";

    private final IUrlDownloadQueue mDownloadQueue;
    private final URL mEntitlementsUrl;
    private final IssueCatalog mIssueCatalog;
    private final SharedPreferences mPreferences;
    private final UserProfile mUserProfile;
    private final ProductAccessInformationProvider mProductAccessProvider = ProductAccessInformationProvider.INSTANCE;
    /**
     * Copy-on-write, so download completions can notify listeners while others are being added;
     * registering the same listener twice makes it hear each event twice.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();

    public DistEntitlementsProvider(Context context, IUrlDownloadQueue downloadQueue, URL entitlementsUrl,
                                    IssueCatalog issueCatalog, UserProfile userProfile) {
        mDownloadQueue = downloadQueue;
        mEntitlementsUrl = entitlementsUrl;
        mIssueCatalog = issueCatalog;
        mUserProfile = userProfile;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Configured with the context before this object registers as the update listener and
        // before any access is read through it.
        mProductAccessProvider.configure(context);
        mProductAccessProvider.setUpdateListener(this);
    }

    /**
     * Stored data the provider rejects with IllegalStateException becomes null here, so every
     * caller treats it like having no access information: UNKNOWN, or NONE as the source.
     */
    private ProductAccessInformation productAccessInformation() {
        try {
            return mProductAccessProvider.getProductAccessInformation();
        } catch (IllegalStateException e) {
            Log.error("Stored product access information is invalid", e);
            return null;
        }
    }

    /**
     * Free issues are always open. A paid issue needs product access for its product tag; before
     * any product access is known the answer is UNKNOWN.
     */
    @Override
    public IssueAccess accessToIssue(CatalogEntry issue) {
        // Free issues are decided before product access is read, so they stay open even when
        // stored access is invalid or missing.
        if (issue.isAvailableFree()) {
            return IssueAccess.HAS_ACCESS;
        }
        final ProductAccessInformation information = productAccessInformation();
        if (information == null) {
            return IssueAccess.UNKNOWN;
        }
        // A paid issue without a product tag can never match a product access entry.
        if (issue.getProductTag() == null) {
            return IssueAccess.NO_ACCESS;
        }
        // Example: for tag "x", a description with access false or no description for "x" gives
        // NO_ACCESS; only access true gives HAS_ACCESS.
        final ProductAccessInformation.Description description = information.getDescription(issue.getProductTag());
        return description != null && description.access ? IssueAccess.HAS_ACCESS : IssueAccess.NO_ACCESS;
    }

    /**
     * HAS_ACCESS when every issue of the catalog is open; UNKNOWN without a catalog or product
     * access.
     */
    @Override
    public IssueAccess accessToEverything() {
        // An empty catalog counts as UNKNOWN, not as access to everything.
        if (mIssueCatalog == null || mIssueCatalog.getIssues().isEmpty() || productAccessInformation() == null) {
            return IssueAccess.UNKNOWN;
        }
        for (final MaggioIssue issue : mIssueCatalog.getIssues()) {
            // The first issue that is not HAS_ACCESS ends the loop; if any issue is UNKNOWN the
            // result is still NO_ACCESS.
            if (accessToIssue(issue) != IssueAccess.HAS_ACCESS) {
                return IssueAccess.NO_ACCESS;
            }
        }
        return IssueAccess.HAS_ACCESS;
    }

    @Override
    public EntitlementsSource getIdentifier() {
        // A stored source is ignored while there is no valid access, so the two never disagree in
        // what this reports.
        if (productAccessInformation() == null) {
            return EntitlementsSource.NONE;
        }
        return EntitlementsSource.valueOf(mPreferences.getString(KEY_SOURCE, EntitlementsSource.NONE.name()));
    }

    @Override
    public void addAccessInformationUpdatesListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Stores new product access JSON ({"product_access": [...]}) with its source. Invalid JSON is
     * reported to the listeners and the stored access stays.
     */
    public boolean updateProductAccess(String json, EntitlementsSource source) {
        final ProductAccessInformation information;
        try {
            // Any RuntimeException during parsing counts as invalid JSON.
            information = new ProductAccessInformation(json);
        } catch (RuntimeException e) {
            Log.error("Invalid product access information", e);
            for (final Listener listener : mListeners) {
                listener.issueAccessInformationUpdateDidFailWithError(this, e);
            }
            return false;
        }
        // The source is written before the access is set; SharedPreferences.apply updates memory
        // at once, so getIdentifier already sees the new source when the access changes.
        mPreferences.edit().putString(KEY_SOURCE, source.name()).apply();
        mProductAccessProvider.setProductAccessInformation(information);
        return true;
    }

    /**
     * Sends the purchase details of a completed purchase to the entitlements service, which
     * answers with the product access they give.
     */
    public void refreshEntitlements(String purchaseDetails) {
        final URLDownload download = new URLDownload(mEntitlementsUrl);
        download.setRequestMethod(URLDownload.RequestMethod.POST);
        download.setContentType("application/json");
        // The purchase details go as the UTF-8 JSON body; the Authorization header is added only
        // when the profile has one.
        download.setBytesToUpload(purchaseDetails.getBytes(StandardCharsets.UTF_8));
        final String authorization = mUserProfile.getAuthorization();
        if (authorization != null) {
            download.setRequestHeader("Authorization", authorization);
        }
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception e) {
                // Needs both transport success and exactly status 200. The body goes through
                // updateProductAccess as an IAP update, so an unparseable answer reaches the
                // listeners as a failure there.
                if (success && download.getHttpStatusCode() == 200) {
                    updateProductAccess(download.getResponseAsUTF8String(), EntitlementsSource.IAP);
                } else {
                    // When the download gave no exception, one is made carrying the status code,
                    // so listeners always receive an Exception.
                    final Exception error = e != null ? e : new IllegalStateException("Entitlements request failed: " + download.getHttpStatusCode());
                    Log.error(error);
                    for (final Listener listener : mListeners) {
                        // Inside the anonymous listener, the outer instance has to be named
                        // explicitly.
                        listener.issueAccessInformationUpdateDidFailWithError(DistEntitlementsProvider.this, error);
                    }
                }
            }
        });
        mDownloadQueue.queueDownload(download);
    }

    @Override
    public void onProductAccessUpdated() {
        // Called by the provider singleton after stored access changes; forwards the change to
        // every registered listener.
        for (final Listener listener : mListeners) {
            listener.issueAccessInformationProviderDidUpdateAccessInformation(this);
        }
    }
}
