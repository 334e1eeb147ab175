/*
 * Holds a fixed set of catalog entry fields given at construction, serves them through the
 * CatalogEntry getters, and can be sent through an Android Parcel. The publish date is kept both
 * as the raw string and as a Date parsed from it; only the string is written to the parcel, and
 * the Parcel constructor parses the Date again. Download and disk state are fixed: no download
 * date, not on disk and not ready for presentation. writeToParcel and the Parcel constructor must
 * handle the fields in the same order.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import fi.selbenix.common.DateFormatProvider;
import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.catalog.CatalogEntry;

import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

public class CatalogEntryTestImpl
        implements Parcelable, CatalogEntry {

    public final Uri uri;
    private final String mGuid;
    public final String encryptionIv;
    public final String processState;
    private final String mPublishDateString;
    /**
     * Derived from mPublishDateString rather than passed in, so both constructors must parse it
     * after the string is set.
     */
    private final Date mPublishDate;
    private final String mProductTag;
    public final String singleProductIdentifier;
    public final String bundleProductIdentifier;
    public final String[] subscriptionProductIdentifiers;
    public final String purchasesDescription;
    private final String mProductName;
    private final String mName;
    private final String mDescription;
    private final String mCoverImageUrl;
    private final IntSize mCoverImageSize;
    public final boolean isAvailableFree;

    public CatalogEntryTestImpl(final Uri uri,
                                final String guid,
                                final String encryptionIv,
                                final String processState,
                                final String publishDateString,
                                final String productTag,
                                final String singleProductIdentifier,
                                final String bundleProductIdentifier,
                                final String[] subscriptionProductIdentifiers,
                                final String purchasesDescription,
                                final String productName,
                                final String name,
                                final String description,
                                final String coverImageUrl,
                                final IntSize coverImageSize,
                                final boolean isAvailableFree) {
        this.uri = uri;
        mGuid = guid;
        this.encryptionIv = encryptionIv;
        this.processState = processState;
        mPublishDateString = publishDateString;
        // Parsing happens once here, so getPublishDate returns the same Date on each call without
        // parsing again.
        mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(publishDateString);
        mProductTag = productTag;
        this.singleProductIdentifier = singleProductIdentifier;
        this.bundleProductIdentifier = bundleProductIdentifier;
        this.subscriptionProductIdentifiers = subscriptionProductIdentifiers;
        this.purchasesDescription = purchasesDescription;
        mProductName = productName;
        mName = name;
        mDescription = description;
        mCoverImageUrl = coverImageUrl;
        mCoverImageSize = coverImageSize;
        this.isAvailableFree = isAvailableFree;
    }

    /**
     * Always null for this class, since the constructor takes no organization tag.
     */
    @Override
    public String getOrganizationTag() {
        return null;
    }

    @Override
    public String getGuid() {
        return mGuid;
    }

    /**
     * Builds a new UUID from the guid on each call; UUID.fromString throws
     * IllegalArgumentException if the guid is not in the standard hyphenated form and
     * NullPointerException if it is null.
     */
    @Override
    public UUID getUuid() {
        return UUID.fromString(mGuid);
    }

    @Override
    public Date getPublishDate() {
        return mPublishDate;
    }

    @Override
    public String getPublishDateString() {
        return mPublishDateString;
    }

    @Override
    public String getProductTag() {
        return mProductTag;
    }

    @Override
    public String getProductName() {
        return mProductName;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getCoverImageUrl() {
        return mCoverImageUrl;
    }

    @Override
    public IntSize getCoverImageSize() {
        return mCoverImageSize;
    }

    @Override
    public boolean isAvailableFree() {
        return isAvailableFree;
    }

    @Override
    public String getSingleProductIdentifier() {
        return this.singleProductIdentifier;
    }

    @Override
    public String getBundleProductIdentifier() {
        return this.bundleProductIdentifier;
    }

    @Override
    public String[] getSubscriptionProductIdentifiers() {
        return this.subscriptionProductIdentifiers;
    }

    /**
     * True when any of the three product identifier fields is non-null; an empty subscription
     * array still counts, so single null, bundle null and a subscription array of length zero
     * gives true.
     */
    @Override
    public boolean getContainsIapProducts() {
        return (this.singleProductIdentifier != null) || (this.bundleProductIdentifier != null) || (this.subscriptionProductIdentifiers != null);
    }

    @Override
    public String getPurchasesDescription() {
        return this.purchasesDescription;
    }

    /**
     * Fixed state: this entry reports no download date, is never on disk and is never ready to be
     * prepared for presentation.
     */
    @Override
    public Date getDownloadDate() {
        return null;
    }

    @Override
    public boolean isOnDisk() {
        return false;
    }

    @Override
    public boolean isReadyToBePreparedForPresentation() {
        return false;
    }

    /**
     * Shows the raw publish date string rather than the parsed Date, and renders the subscription
     * array through Arrays.toString so its contents appear instead of an array reference.
     */
    @Override
    public String toString() {
        return "CatalogEntryTestImpl{" +
                "uri=" + this.uri +
                ", guid='" + mGuid + '\'' +
                ", encryptionIv='" + this.encryptionIv + '\'' +
                ", processState='" + this.processState + '\'' +
                ", publishDate='" + mPublishDateString + '\'' +
                ", productTag='" + mProductTag + '\'' +
                ", singleProductIdentifier='" + this.singleProductIdentifier + '\'' +
                ", bundleProductIdentifier='" + this.bundleProductIdentifier + '\'' +
                ", subscriptionProductIdentifiers=" + Arrays.toString(this.subscriptionProductIdentifiers) +
                ", purchasesDescription='" + this.purchasesDescription + '\'' +
                ", productName='" + mProductName + '\'' +
                ", name='" + mName + '\'' +
                ", description='" + mDescription + '\'' +
                ", coverImageUrl='" + mCoverImageUrl + '\'' +
                ", coverImageSize=" + mCoverImageSize +
                '}';
    }

    /**
     * The Android framework uses this creator to rebuild instances from a Parcel through the
     * Parcel constructor and to allocate typed arrays of them.
     */
    public static final Creator<CatalogEntryTestImpl> CREATOR = new Creator<CatalogEntryTestImpl>() {
        @Override
        public CatalogEntryTestImpl createFromParcel(Parcel in) {
            return new CatalogEntryTestImpl(in);
        }

        @Override
        public CatalogEntryTestImpl[] newArray(int size) {
            return new CatalogEntryTestImpl[size];
        }
    };

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A Parcel carries no field names, so the write order here must match the read order in the
     * Parcel constructor exactly; adding, removing or reordering a field on only one side shifts
     * every later value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue records a type marker with the value, which lets readValue rebuild the Uri or
        // a null.
        dest.writeValue(this.uri);
        dest.writeString(mGuid);
        dest.writeString(this.encryptionIv);
        dest.writeString(this.processState);
        dest.writeString(mPublishDateString);
        dest.writeString(mProductTag);
        dest.writeString(this.singleProductIdentifier);
        dest.writeString(this.bundleProductIdentifier);
        dest.writeStringArray(this.subscriptionProductIdentifiers);
        dest.writeString(this.purchasesDescription);
        dest.writeString(mProductName);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeString(mCoverImageUrl);
        dest.writeValue(mCoverImageSize);
        // The boolean is written as one byte, 1 for true and 0 for false, and read back with any
        // non-zero byte meaning true.
        dest.writeByte((byte) (isAvailableFree ? 1 : 0));
    }

    public CatalogEntryTestImpl(Parcel in) {
        this.uri = (Uri) in.readValue(Uri.class.getClassLoader());
        mGuid = in.readString();
        this.encryptionIv = in.readString();
        this.processState = in.readString();
        mPublishDateString = in.readString();
        mProductTag = in.readString();
        this.singleProductIdentifier = in.readString();
        this.bundleProductIdentifier = in.readString();
        // createStringArray returns null when a null array was written, so getContainsIapProducts
        // gives the same result after a round trip.
        this.subscriptionProductIdentifiers = in.createStringArray();
        this.purchasesDescription = in.readString();
        mProductName = in.readString();
        mName = in.readString();
        mDescription = in.readString();
        mCoverImageUrl = in.readString();
        mCoverImageSize = (IntSize) in.readValue(IntSize.class.getClassLoader());
        isAvailableFree = in.readByte() != 0;

        // Parsed last, after mPublishDateString has been read, because the Date itself is never
        // stored in the parcel.
        mPublishDate = DateFormatProvider.INSTANCE.parseWithTimeZone(mPublishDateString);
    }
}
