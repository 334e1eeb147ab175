/*
 * Models one feed article as Gson fills it from JSON, turning raw string fields into enums,
 * colours and UUIDs on demand. The getters fall back to defaults on missing or unknown strings
 * instead of throwing, and two of them log what they could not map. Child articles form a tree
 * that shallowCompare walks recursively. Two calls change state: uuid may replace id, and
 * clearContentHTMLDocument drops the HTML bytes so that later content checks no longer see them.
 */
package fi.selbenix.maggio.library.news;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.news.model.NewsArticleType;
import fi.selbenix.maggio.library.news.model.NewsAsset;
import fi.selbenix.maggio.library.news.model.NewsPhoto;
import fi.selbenix.maggio.library.news.model.NewsThumbnailCrop;
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle;
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig;
import fi.selbenix.maggio.library.util.RawJsonAdapter;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class NewsArticle implements NewsItem {
    public boolean assetsTriedToDownload = false;
    public boolean requiredImagesForHtmlTriedToDownload = false;

    @SerializedName("assets")
    public List<NewsAsset> assets;

    @SerializedName("background_color")
    public String backgroundColorString;

    @SerializedName("byline")
    public String byline;

    @SerializedName("children")
    private List<NewsArticle> children;

    @SerializedName("collection_header_title")
    public String collectionTitle;

    /**
     * Exposed only through getters that hide it, together with the subtitle, whenever
     * collectionTitle is null.
     */
    @SerializedName("collection_header_icon_asset")
    private String _collectionIconAsset;

    @SerializedName("collection_header_subtitle")
    private String _collectionSubtitle;

    @SerializedName("content_external_url")
    public String contentExternalUrl;

    /**
     * Kept as raw bytes; getContentHTMLDocument decodes them as UTF-8 into a new String on every
     * call.
     */
    @SerializedName("content_html_document")
    private byte [] contentHtmlDocument;

    @SerializedName("date")
    public Date date;

    @SerializedName("updated_date")
    public Date updatedDate;

    @SerializedName("external_browser_url")
    public URL externalBrowserUrl;

    @SerializedName("id")
    public String id;

    @SerializedName("image_crop")
    public NewsImageCrop imageCrop;

    /**
     * Primitive ints, so a key missing from the JSON leaves 0, not null.
     */
    @SerializedName("image_height")
    public int imageHeight;

    @SerializedName("image_position")
    public String imagePosition;

    @SerializedName("image_width")
    public int imageWidth;

    @SerializedName("impression_beacons")
    public List<URL> impressionBeacons;

    @SerializedName("analytics_id")
    public String analytics_id;

    @SerializedName("publisher_id")
    public String publisherId;

    @SerializedName("kicker")
    public String kicker;

    @SerializedName("kicker_color")
    public String kickerColorString;

    @SerializedName("list_group_title")
    public String listGroupTitle;

    @SerializedName("list_image_url")
    private String listImageUrl;

    @SerializedName("list_layout_style")
    public String listLayoutStyle;

    @SerializedName("status_label_color")
    public String statusLabelColorString;

    /**
     * Boxed, so a missing key gives null, which differs from false.
     */
    @SerializedName("use_raw_list_image_url")
    public Boolean useRawListImageUrl;

    @SerializedName("photos")
    public List<List<NewsPhoto>> photoGalleries;

    @SerializedName("metered_paywall")
    public String meteredPaywallAccess;

    @SerializedName("section_id")
    private String sectionId;

    @SerializedName("section_title")
    public String sectionTitle;

    @SerializedName("share_link_url")
    public String shareLinkUrl;

    @SerializedName("status_label")
    public String statusLabel;

    @SerializedName("title")
    public String title;

    @SerializedName("summary")
    public String summary;

    @SerializedName("swipe_disabled")
    public boolean swipeDisabled;

    @SerializedName("type")
    public String type;

    @SerializedName("thumbnail_crop")
    public NewsThumbnailCrop thumbnailCrop;

    @SerializedName("analytics_data")
    @JsonAdapter(RawJsonAdapter.class)
    public String analyticsData;

    public NewsFeedAccessConfig newsFeedAccessConfig;

    public Map<String, Object> rawValues;

    public List<NewsArticle> getChildren() {
        return children;
    }

    public String getCollectionIconAsset() {
        // Icon and subtitle belong to collection headers: without collectionTitle both getters
        // return null even if the JSON carried values.
        if (collectionTitle == null) {
            return null;
        }

        return _collectionIconAsset;
    }

    public String getCollectionSubtitle() {
        if (collectionTitle == null) {
            return null;
        }

        return _collectionSubtitle;
    }

    public String getContentHTMLDocument() {
        // Null bytes give null; an empty array gives "", which isContentless also counts as no
        // content.
        return contentHtmlDocument != null ? new String(contentHtmlDocument, StandardCharsets.UTF_8) : null;
    }

    public void clearContentHTMLDocument() {
        // Afterwards getContentHTMLDocument returns null, so isContentless depends on
        // contentExternalUrl alone.
        contentHtmlDocument = null;
    }

    public String getHeadlineSummary() {
        return summary;
    }

    public ImagePosition getImagePosition() {
        // Matching is exact and case-sensitive, so "Left" or any unknown value falls through to
        // TOP, the same as null.
        if (imagePosition == null || "top".equals(imagePosition)) {
            return ImagePosition.TOP;
        }

        if ("left".equals(imagePosition)) {
            return ImagePosition.LEFT;
        }

        if ("right".equals(imagePosition)) {
            return ImagePosition.RIGHT;
        }

        if ("none".equals(imagePosition)) {
            return ImagePosition.NONE;
        }

        return ImagePosition.TOP;
    }

    @Override
    public NewsItemType getItemType() {
        return NewsItemType.ARTICLE;
    }

    public String getListImageUrl() {
        return listImageUrl;
    }

    public NewsListCellLayoutStyle getListLayoutStyleType() {
        // getType never returns null, and FEATURE overrides any listLayoutStyle value.
        if (getType() == NewsArticleType.FEATURE) {
            return NewsListCellLayoutStyle.FEATURED;
        }
        if (listLayoutStyle != null) {
            try {
                // Locale.ROOT keeps upper-casing the same under every device locale. A value such
                // as "abc" becomes "ABC" for valueOf; with no such constant it throws and maps to
                // UNRECOGNIZED, while a null field gives NONE.
                NewsListCellLayoutStyle style = NewsListCellLayoutStyle.valueOf(listLayoutStyle.toUpperCase(Locale.ROOT));
                return style;
            } catch (Exception unused) {
                return NewsListCellLayoutStyle.UNRECOGNIZED;
            }
        }

        return NewsListCellLayoutStyle.NONE;
    }

    public MeteredPaywallAccess getMeteredPaywallAccess() {
        // Exact, case-sensitive matching: null and "metered" give METERED, and so does any other
        // unknown string, after a warning.
        if (meteredPaywallAccess == null || "metered".equals(meteredPaywallAccess)) {
            return MeteredPaywallAccess.METERED;
        }

        if ("no_access".equals(meteredPaywallAccess)) {
            return MeteredPaywallAccess.NO_ACCESS;
        }

        if ("free".equals(meteredPaywallAccess)) {
            return MeteredPaywallAccess.FREE;
        }

        Log.warn("Unknown metered paywall access type, defaulting to metered: " + meteredPaywallAccess);
        return MeteredPaywallAccess.METERED;
    }

    public NewsArticleType getType() {
        if (type != null) {
            try {
                // The local variable shadows the field, hence this.type for the raw string.
                // Unknown names are logged and, like null, end in NORMAL.
                NewsArticleType type = NewsArticleType.valueOf(this.type.toUpperCase(Locale.ROOT));
                return type;
            } catch (Exception unused) {
                Log.error("Unsupported article type  " + this.type);
            }
        }

        return NewsArticleType.NORMAL;
    }

    public boolean hasDownloadableAssets() {
        // A gallery photo counts only if it has a local name; when none do, any non-empty assets
        // list decides. One gallery without local names plus two assets still gives true.
        if (photoGalleries != null) {
            for (List<NewsPhoto> photoGallery : photoGalleries) {
                for (NewsPhoto photo : photoGallery) {
                    if (photo.getLocalName() != null) {
                        return true;
                    }
                }
            }
        }

        return assets != null && assets.size() > 0;
    }

    public boolean isContentless() {
        // TextUtils.isEmpty treats null and "" alike, so content needs either non-empty HTML or a
        // non-empty external URL.
        return (TextUtils.isEmpty(getContentHTMLDocument()) && TextUtils.isEmpty(contentExternalUrl));
    }

    public int kickerColor() {
        try {
            // Colour strings are stored without the leading #. A null field becomes "#null", which
            // parseColor rejects like any other bad value, so the result is 0, fully transparent.
            return Color.parseColor("#" + this.kickerColorString);
        } catch (Exception unused) {
            return 0;
        }
    }

    public int nonTransparentStatusLabelColor(int fallbackColor) {
        try {
            // Same parsing as statusLabelColor, but the caller picks the value used when the
            // string is missing or invalid.
            return Color.parseColor("#" + statusLabelColorString);
        } catch (Exception unused) {
            return fallbackColor;
        }
    }

    public String publisherAnalyticsId() {
        // publisherId wins when both ids are set; with neither set, the result is null.
        if (publisherId != null) {
            return publisherId;
        }

        return analytics_id;
    }

    @Override
    public boolean shallowCompare(NewsItem other) {
        if (!(other instanceof NewsArticle)) {
            return false;
        }

        // Only uuid, date, updatedDate and the children, in order, are compared; title, summary
        // and every other field are ignored.
        var o = (NewsArticle) other;

        // uuid() may give either article a new random id when its id is null or not a UUID string,
        // so two distinct articles without valid ids compare unequal.
        if (!uuid().equals(o.uuid())) {
            return false;
        }

        if (!Objects.equals(this.date, o.date)) {
            return false;
        }

        if (!Objects.equals(this.updatedDate, o.updatedDate)) {
            return false;
        }

        // A null children list counts as empty, so null and an empty list match.
        var thisChildrenSize = this.children != null ? this.children.size() : 0;
        var otherChildrenSize = o.children != null ? o.children.size() : 0;

        if (thisChildrenSize != otherChildrenSize) {
            return false;
        }

        List<NewsArticle> thisChildrenList = this.children != null ? this.children : new ArrayList<NewsArticle>();
        List<NewsArticle> otherChildrenList = o.children != null ? o.children : new ArrayList<NewsArticle>();

        // Children are matched by position, so the same children in another order fail.
        for (int i = 0; i < thisChildrenSize; ++i) {
            NewsArticle thisChildArticle = thisChildrenList.get(i);
            NewsArticle otherChildArticle = otherChildrenList.get(i);

            if (!thisChildArticle.shallowCompare(otherChildArticle)) {
                return false;
            }
        }

        return true;
    }

    public boolean shouldBeLoadedFromExternalUrl() {
        // True for any non-empty external URL, whether or not HTML content is also present.
        return !TextUtils.isEmpty(contentExternalUrl);
    }

    public int backgroundColor()
    {
        try {
            // Falls back to 0 on a missing or invalid string, as kickerColor does.
            return Color.parseColor("#" + backgroundColorString);
        } catch (Exception unused) {
            return 0;
        }
    }

    public int statusLabelColor() {
        try {
            return Color.parseColor("#" + statusLabelColorString);
        } catch (Exception unused) {
            return 0;
        }
    }

    public UUID uuid() {
        // A null id gets a random UUID string stored back, so later calls return the same value.
        if (id == null) {
            id = UUID.randomUUID().toString();
        }

        try {
            // An id not in UUID form, such as "article-7", is overwritten with a new random UUID,
            // and the original string is lost from the field.
            return UUID.fromString(id);
        } catch (Exception e) {
            UUID temp = UUID.randomUUID();
            id = temp.toString();
            return temp;
        }
    }

    public enum ImagePosition {
        TOP,
        LEFT,
        RIGHT,
        NONE
    }

    public enum MeteredPaywallAccess {
        METERED,
        NO_ACCESS,
        FREE;

        @Override
        public String toString() {
            // Prints NO_ACCESS as "no_access", the same spelling getMeteredPaywallAccess accepts.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
