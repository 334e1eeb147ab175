/*
 * Holds one tab's settings as Gson reads them from the JSON keys named in the SerializedName
 * annotations, with analytics_data passed through RawJsonAdapter. The getters reconcile
 * alternative field forms: a single product_tag versus a product_tags list, pinning text versus
 * int constants, and springboard_config versus a plain springboard_tabs list. getIdentifier falls
 * back to a key derived from the name, and isNewsTab classifies a tab as news-only. equals and
 * hashCode cover every serialized field plus the identifier, but not the cached springboard
 * config.
 */
package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.editorialpicks.EditorialPicksConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class TabConfiguration {

    /**
     * Marks int values that hold one of the PINNING_ constants; with source retention only,
     * nothing checks it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Pinning {}

    public static final int PINNING_NONE = 0;
    public static final int PINNING_LEFT = 1;
    public static final int PINNING_RIGHT = 2;

    @SerializedName("main_product_tags")
    public String[] mainProductTags;

    /**
     * Tab configuration identifier, or null.
     *
     * @see #getIdentifier()
     */
    private String identifier;

    public String name;

    @SerializedName("secondary_product_tags")
    public String[] secondaryProductTags;

    @SerializedName("product_tag")
    public String productTag;

    @SerializedName("product_tags")
    public String[] productTags;

    @SerializedName("organization_tag")
    public String organizationTag;

    @SerializedName("news_feed_config")
    public NewsFeedClientConfiguration newsFeedConfig;

    @SerializedName("url_content")
    public String contentUrl;

    @SerializedName("publish_date_additional_secondary_product_tags")
    public String[] publishDateAdditionalSecondaryProductTags;

    @SerializedName("publish_date_timezone")
    public String publishDateTimezone;

    @SerializedName("springboard_tabs")
    public String[] springboardTabs;

    @SerializedName("springboard_config")
    public SpringboardConfig springboardConfig;

    @SerializedName("related_push_topic_id")
    public String relatedPushTopicId;

    /**
     * Raw text from JSON. getPinning maps exactly "left" and "right", case-sensitively, to
     * constants; anything else, null included, becomes PINNING_NONE.
     */
    public String pinning;

    @SerializedName("editorial_picks")
    public EditorialPicksConfiguration editorialPicksConfiguration;

    /**
     * Read through RawJsonAdapter rather than Gson's default String handling.
     */
    @SerializedName("analytics_data")
    @JsonAdapter(RawJsonAdapter.class)
    public String analyticsData;

    /**
     * Cached result of {@link #getSpringboardConfig()}.
     */
    private SpringboardConfig _springboardConfig;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TabConfiguration that = (TabConfiguration) o;
        // Arrays.equals compares the tag arrays element by element, where Objects.equals would
        // compare only array references.
        return  Arrays.equals(mainProductTags, that.mainProductTags) &&
                Objects.equals(identifier, that.identifier) &&
                Objects.equals(name, that.name) &&
                Arrays.equals(secondaryProductTags, that.secondaryProductTags) &&
                Objects.equals(productTag, that.productTag) &&
                Arrays.equals(productTags, that.productTags) &&
                Objects.equals(organizationTag, that.organizationTag) &&
                Objects.equals(newsFeedConfig, that.newsFeedConfig) &&
                Objects.equals(contentUrl, that.contentUrl) &&
                Arrays.equals(publishDateAdditionalSecondaryProductTags, that.publishDateAdditionalSecondaryProductTags) &&
                Objects.equals(publishDateTimezone, that.publishDateTimezone) &&
                Arrays.equals(springboardTabs, that.springboardTabs) &&
                Objects.equals(springboardConfig, that.springboardConfig) &&
                Objects.equals(pinning, that.pinning) &&
                Objects.equals(editorialPicksConfiguration, that.editorialPicksConfiguration) &&
                Objects.equals(analyticsData, that.analyticsData);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(identifier, name, productTag, organizationTag, newsFeedConfig,
                contentUrl, publishDateTimezone, springboardConfig, pinning,
                editorialPicksConfiguration, analyticsData);
        // Arrays go through Arrays.hashCode so the hash agrees with the element-wise equals;
        // putting them in Objects.hash would use each array's identity hash.
        result = 31 * result + Arrays.hashCode(mainProductTags);
        result = 31 * result + Arrays.hashCode(secondaryProductTags);
        result = 31 * result + Arrays.hashCode(productTags);
        result = 31 * result + Arrays.hashCode(publishDateAdditionalSecondaryProductTags);
        result = 31 * result + Arrays.hashCode(springboardTabs);
        return result;
    }

    @Override
    public String toString() {
        return "TabConfiguration{" +
                "mainProductTags=" + Arrays.toString(mainProductTags) +
                ", identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", secondaryProductTags=" + Arrays.toString(secondaryProductTags) +
                ", productTag='" + productTag + '\'' +
                ", productTags=" + Arrays.toString(productTags) +
                ", organizationTag='" + organizationTag + '\'' +
                ", newsFeedConfig=" + newsFeedConfig +
                ", contentUrl='" + contentUrl + '\'' +
                ", publishDateAdditionalSecondaryProductTags=" + Arrays.toString(publishDateAdditionalSecondaryProductTags) +
                ", publishDateTimezone='" + publishDateTimezone + '\'' +
                ", springboardTabs=" + Arrays.toString(springboardTabs) +
                ", springboardConfig=" + springboardConfig +
                ", pinning='" + pinning + '\'' +
                ", editorialPicksConfiguration=" + editorialPicksConfiguration +
                ", analyticsData='" + analyticsData + '\'' +
                '}';
    }

    /**
     * Without an explicit identifier, the name is lower-cased with Locale.ROOT and its spaces are
     * removed, so "Top News" gives "topnews". With neither set, each call returns a fresh random
     * UUID, so two calls give different values until setIdentifier stores one.
     */
    public String getIdentifier() {
        if (identifier != null) {
            return identifier;
        }

        if (name == null) {
            return UUID.randomUUID().toString();
        }

        // Only the space character is removed; tabs and other whitespace stay in the key.
        return name.toLowerCase(Locale.ROOT).replace(" ", "");
    }

    @Pinning
    public int getPinning() {
        if ("left".equals(pinning)) {
            return PINNING_LEFT;
        } else if ("right".equals(pinning)) {
            return PINNING_RIGHT;
        }

        return PINNING_NONE;
    }

    /**
     * Prefers the product_tags list. A lone product_tag is wrapped in a new one-element array on
     * each call, and the result is null when neither is set. The productTags array is returned as
     * the field itself, so changing it changes this object.
     */
    public String[] getProductTags() {
        if (productTags != null) {
            return productTags;
        } else if (productTag != null) {
            return new String[] { productTag };
        }

        return null;
    }

    /**
     * Lookup order is the cached value, then springboard_config, then a config built from
     * springboard_tabs. When none exists, the cache stays null, so the lookup reruns on each call
     * and returns null. Once cached, later changes to the two source fields are not seen.
     */
    public SpringboardConfig getSpringboardConfig() {
        if (_springboardConfig != null) {
            return _springboardConfig;
        }

        if (springboardConfig != null) {
            _springboardConfig = springboardConfig;

            return springboardConfig;
        }

        // Legacy format: build a config from the plain list of tab names
        if (springboardTabs != null) {
            // Only the tab list is filled in; the other five constructor arguments are null.
            // Arrays.asList gives a fixed-size list backed by springboardTabs.
            _springboardConfig = new SpringboardConfig(
                Arrays.asList(springboardTabs),
                null,
                null,
                null,
                null,
                null
            );
        }

        return _springboardConfig;
    }

    /**
     * True only when a news feed config exists and no product tag field of any kind is set. Note
     * that getProductTags() == null already implies productTag == null.
     */
    public boolean isNewsTab() {
        return newsFeedConfig != null && getProductTags() == null && productTag == null
                && mainProductTags == null && secondaryProductTags == null;
    }

    /**
     * A non-null id overrides the name and UUID fallback in getIdentifier; null brings that
     * fallback back.
     */
    public void setIdentifier(String id) {
        identifier = id;
    }
}
