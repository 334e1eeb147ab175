/*
 * Adapts a RemoteIssue parsed from the issues JSON to the CatalogEntry interface, and pairs it
 * with the local directory the issue is downloaded into. Most getters hand JSON fields through
 * unchanged. The in-app product identifiers come from the optional iapProducts block and give null
 * or an empty array when that block is missing. Download state is not cached: each call reads it
 * from the file system. An existing directory means some files are on disk; the ready marker means
 * the download and extraction finished, and the marker's modification time serves as the download
 * date.
 */
package fi.selbenix.editions.internal.catalog;

import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.model.IapProducts;
import fi.selbenix.editions.internal.model.RemoteIssue;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * A catalog issue from the issues JSON, with its download state read from its directory.
 */
public class MaggioIssue implements CatalogEntry {
    /**
     * Written into the issue directory when the issue is downloaded and extracted.
     */
    public static final String READY_MARKER = ".ready";

    private final RemoteIssue mRemoteIssue;
    private final File mDirectory;
    /**
     * Taken from the remote issue once, when the object is built, and used as the key other code
     * looks issues up by.
     */
    private final UUID mUuid;

    public MaggioIssue(RemoteIssue remoteIssue, File directory) {
        mRemoteIssue = remoteIssue;
        mDirectory = directory;
        mUuid = remoteIssue.getUuid();
    }

    public RemoteIssue getRemoteIssue() {
        return mRemoteIssue;
    }

    public File getDirectory() {
        return mDirectory;
    }

    @Override
    public String getOrganizationTag() {
        return mRemoteIssue.organizationTag;
    }

    @Override
    public String getGuid() {
        return mRemoteIssue.guid;
    }

    @Override
    public UUID getUuid() {
        return mUuid;
    }

    /**
     * published_at is ISO 8601 with an offset, e.g. 2021-08-10T06:00:00+03:00. Null if it does not
     * parse.
     */
    @Override
    public Date getPublishDate() {
        if (mRemoteIssue.publishedAt == null) {
            return null;
        }
        try {
            // A new formatter on every call, so no SimpleDateFormat instance is shared;
            // SimpleDateFormat is not thread-safe. XXX accepts both "+03:00" and "Z", and
            // Locale.US keeps parsing independent of the device locale.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(mRemoteIssue.publishedAt);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String getPublishDateString() {
        return mRemoteIssue.publishedAt;
    }

    @Override
    public String getProductTag() {
        return mRemoteIssue.productTag;
    }

    @Override
    public String getProductName() {
        return mRemoteIssue.productName;
    }

    @Override
    public String getName() {
        return mRemoteIssue.name;
    }

    @Override
    public String getDescription() {
        return mRemoteIssue.description;
    }

    @Override
    public String getCoverImageUrl() {
        return mRemoteIssue.coverImageUrl;
    }

    @Override
    public IntSize getCoverImageSize() {
        return mRemoteIssue.coverImageSize;
    }

    @Override
    public boolean isAvailableFree() {
        return mRemoteIssue.isAvailableFree;
    }

    @Override
    public String getSingleProductIdentifier() {
        return mRemoteIssue.iapProducts != null ? mRemoteIssue.iapProducts.singleProductIdentifier : null;
    }

    @Override
    public String getBundleProductIdentifier() {
        return mRemoteIssue.iapProducts != null ? mRemoteIssue.iapProducts.bundleProduct : null;
    }

    @Override
    public String[] getSubscriptionProductIdentifiers() {
        final IapProducts products = mRemoteIssue.iapProducts;
        if (products == null || products.subscriptionProducts == null) {
            // Empty, never null, so callers such as getContainsIapProducts can use length without
            // a null check.
            return new String[0];
        }
        final String[] identifiers = new String[products.subscriptionProducts.length];
        for (int i = 0; i < identifiers.length; i++) {
            // Copies only each subscription's identifier, in the JSON's order; the array length
            // matches the JSON array.
            identifiers[i] = products.subscriptionProducts[i].identifier;
        }
        return identifiers;
    }

    @Override
    public boolean getContainsIapProducts() {
        // True as soon as any one kind is present; for example an issue with only a bundle product
        // counts.
        return getSingleProductIdentifier() != null || getBundleProductIdentifier() != null
                || getSubscriptionProductIdentifiers().length > 0;
    }

    @Override
    public String getPurchasesDescription() {
        return mRemoteIssue.iapProducts != null ? mRemoteIssue.iapProducts.purchasesDescription : null;
    }

    @Override
    public Date getDownloadDate() {
        final File marker = new File(mDirectory, READY_MARKER);
        // Null until the marker exists, so a partly downloaded issue has no download date.
        return marker.isFile() ? new Date(marker.lastModified()) : null;
    }

    @Override
    public boolean isOnDisk() {
        // Also true for an interrupted download that left a directory behind; only the ready
        // marker tells a finished issue apart.
        return mDirectory.isDirectory();
    }

    @Override
    public boolean isReadyToBePreparedForPresentation() {
        // IssueDownloader.start checks this and goes straight to loading the issue, with no
        // download, when it is true.
        return new File(mDirectory, READY_MARKER).isFile();
    }

    @Override
    public String toString() {
        return "MaggioIssue{" + mRemoteIssue.guid + ", " + mRemoteIssue.name + "}";
    }
}
