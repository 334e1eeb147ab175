/*
 * Gson model of one issue as listed remotely: identity, name and timestamps as raw strings,
 * publishing state, product and organization tags, purchase products, cover image details, version
 * numbers and a downloadable variant. getUuid parses the guid, and toString nests the IapProducts
 * and Variant strings.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.IntSize;

import java.util.UUID;

@SuppressWarnings("Convert2Diamond")
public class RemoteIssue {
    public int id;
    public String guid;
    public String name;

    /**
     * Kept as the raw JSON string; this class does no date parsing.
     */
    @SuppressWarnings("CanBeFinal")
    @SerializedName("created_at")
    public String createdAt;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("updated_at")
    public String updatedAt;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("product_name")
    public String productName;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("product_tag")
    public String productTag;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("published")
    public boolean isPublished;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("published_at")
    public String publishedAt;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("iap_products")
    public IapProducts iapProducts;

    @SerializedName("organization_tag")
    public String organizationTag;

    @SerializedName("is_available_free")
    public boolean isAvailableFree;

    @SerializedName("description")
    public String description;

    public IntSize coverImageSize;

    public int packageVersion;
    public int metadataVersion;
    public Variant variant;

    public String coverImageUrl;

    /**
     * Throws IllegalArgumentException when guid is not in standard UUID form, and
     * NullPointerException when guid is null.
     */
    public UUID getUuid() {
        return UUID.fromString(guid);
    }

    @Override
    public String toString() {
        return "RemoteIssue{" +
                "id=" + id +
                ", guid='" + guid + '\'' +
                ", name='" + name + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                ", productName='" + productName + '\'' +
                ", productTag='" + productTag + '\'' +
                ", isPublished=" + isPublished +
                ", publishedAt='" + publishedAt + '\'' +
                ", iapProducts=" + iapProducts +
                ", description='" + description + '\'' +
                ", coverImageUrl='" + coverImageUrl + '\'' +
                ", coverImageSize='" + coverImageSize + '\'' +
                ", variant=" + variant +
                ", metadataVersion=" + metadataVersion +
                ", packageVersion=" + packageVersion +
                '}';
    }

    /**
     * One downloadable form of the issue: archive and metadata sizes and URLs, plus source size
     * and hash, all filled by Gson from matching field names.
     */
    public static class Variant {
        public String name;
        public long archiveSize;

        @SuppressWarnings({"unused", "CanBeFinal"})
        public String archiveUrl;

        public String iv;
        public String key;
        public String sourceIv;
        public long metadataSize;
        public String metadataUrl;
        public String sourceHash;
        public long sourceSize;

        /**
         * Declaring the copy constructor removes Java's implicit no-argument one, so this restores
         * new Variant().
         */
        public Variant() {}

        /**
         * Copies field by field. The strings are immutable, so sharing them is as good as a deep
         * copy. Any new field must also be copied here.
         */
        public Variant(final Variant original) {
            name = original.name;
            archiveSize = original.archiveSize;
            archiveUrl = original.archiveUrl;
            iv = original.iv;
            key = original.key;
            sourceIv = original.sourceIv;
            metadataSize = original.metadataSize;
            metadataUrl = original.metadataUrl;
            sourceHash = original.sourceHash;
            sourceSize = original.sourceSize;
        }

        @Override
        public String toString() {
            return "Variant{" +
                    "name='" + name + '\'' +
                    ", archiveSize=" + archiveSize +
                    ", archiveUrl='" + archiveUrl + '\'' +
                    ", iv='" + iv + '\'' +
                    ", key='" + key + '\'' +
                    ", sourceIv='" + sourceIv + '\'' +
                    ", metadataSize=" + metadataSize +
                    ", metadataUrl='" + metadataUrl + '\'' +
                    ", sourceHash='" + sourceHash + '\'' +
                    ", sourceSize=" + sourceSize +
                    '}';
        }
    }
}
