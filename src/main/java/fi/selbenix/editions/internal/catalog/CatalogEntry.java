package fi.selbenix.editions.internal.catalog;

import fi.selbenix.common.IntSize;

import java.util.Date;
import java.util.UUID;

/**
 * One issue of the e-paper library, as the library screens show it.
 */
public interface CatalogEntry {
    String getOrganizationTag();

    String getGuid();

    UUID getUuid();

    Date getPublishDate();

    String getPublishDateString();

    String getProductTag();

    String getProductName();

    String getName();

    String getDescription();

    String getCoverImageUrl();

    IntSize getCoverImageSize();

    boolean isAvailableFree();

    String getSingleProductIdentifier();

    String getBundleProductIdentifier();

    String[] getSubscriptionProductIdentifiers();

    boolean getContainsIapProducts();

    String getPurchasesDescription();

    /**
     * When the issue was fully downloaded, or null if it is not.
     */
    Date getDownloadDate();

    /**
     * True once any of the files are on disk, also while it downloads.
     */
    boolean isOnDisk();

    /**
     * True when the issue is fully downloaded and extracted.
     */
    boolean isReadyToBePreparedForPresentation();
}
