/*
 * Holds an issue's metadata and three linked collections (articles, pages, spreads), and converts
 * them to and from JSON. Two paths fill it. The JSON constructor collects pages from inside the
 * spreads and sorts them by their stored index. setArticles numbers pages in article order and
 * groups them into spreads itself. On both paths every page and spread gets this issue as its
 * back-reference. Screen sizes come from one static DisplayEnvironment shared by all issues, so
 * configure must run before any size query.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A parsed issue: its articles, the pages they hold in reading order, and the spreads the pages
 * are laid out in. Cached as JSON next to the extracted archive (spreads carry the pages, articles
 * refer to pages by index).
 */
public class Issue extends BaseModel {
    public static final int METADATA_VERSION_MINIMUM = 1;

    /**
     * Shared by every Issue and null until configure runs, so the screen-size getters below throw
     * NullPointerException if called earlier.
     */
    private static DisplayEnvironment sDisplayEnvironment;

    private String mGUID;
    private int mMetadataVersion;
    private int mPackageVersion;
    private String mVariantName;
    private String mProductName;
    private String mProductTag;
    private Date mPublishDate;
    private boolean mSupportsZooming;
    /**
     * Starts at 1.0, the same value the JSON constructor uses when maximumZoomFactor is absent, so
     * both construction paths agree.
     */
    private float mMaximumZoomFactor = 1.0f;
    private boolean mUsesSpreadLayout;
    private String mAdSlotName;
    private boolean mSupportsPortrait;
    private boolean mSupportsLandscape;
    private String mTitle;
    private String mLongDescription;
    private String mCommonBitmapStorePath;
    /**
     * Keyed by AdInfo.getIdentifier; if two parsed entries share an identifier, HashMap.put keeps
     * the later one.
     */
    private ArrayList<Article> mArticles = new ArrayList<>();
    private HashMap<String, AdInfo> mAdInfos = new HashMap<>();

    // non-JSON properties
    private ArrayList<Page> mPages = new ArrayList<>();
    private ArrayList<Spread> mSpreads = new ArrayList<>();
    /**
     * These four fields are not written by jsonRepresentationInternal, so an issue read back from
     * JSON holds null or 0 in them until their setters run.
     */
    private String mID;
    private File mIssueBasePath;
    private File mAdsContainerPath;
    private float mCustomMaximumZoomFactor;

    /**
     * Called once by Maggio with the screen sizes, memory and dpi of the device.
     */
    public static void configure(DisplayEnvironment displayEnvironment) {
        // Replaces any earlier environment for all Issue instances at once, including ones already
        // built.
        sDisplayEnvironment = displayEnvironment;
    }

    public Issue() {
        super();
    }

    public Issue(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        // Six keys are read with get*: guid, metadataVersion, packageVersion, usesSpreadLayout,
        // spreads and articles. They throw JSONException when missing, matching requiredJSONKeys;
        // the opt* reads fall back to null, false or 1.0.
        mGUID = json.getString("guid");
        mMetadataVersion = json.getInt("metadataVersion");
        mPackageVersion = json.getInt("packageVersion");
        mVariantName = json.optString("variantName", null);
        mProductName = json.optString("productName", null);
        mProductTag = json.optString("productTag", null);
        // publishDate is epoch milliseconds, the same form jsonRepresentationInternal writes with
        // getTime, so the date survives a round trip.
        mPublishDate = json.has("publishDate") ? new Date(json.getLong("publishDate")) : null;
        mSupportsZooming = json.optBoolean("supportsZooming");
        mMaximumZoomFactor = (float) json.optDouble("maximumZoomFactor", 1.0);
        mUsesSpreadLayout = json.getBoolean("usesSpreadLayout");
        mAdSlotName = json.optString("adSlotName", null);
        mSupportsPortrait = json.optBoolean("supportsPortrait");
        mSupportsLandscape = json.optBoolean("supportsLandscape");
        mTitle = json.optString("title", null);
        mLongDescription = json.optString("longDescription", null);
        mCommonBitmapStorePath = json.optString("commonBitmapStorePath", null);

        // Pages live inside the spreads; the issue's page list is rebuilt from them by index.
        for (JSONObject spreadJSON : jsonObjectArray(json.getJSONArray("spreads"))) {
            Spread spread = new Spread(spreadJSON);
            // Each spread and its pages get this issue as soon as they are built, since their
            // constructors receive only JSON.
            spread.setIssue(this);
            mSpreads.add(spread);
            for (Page page : spread.getPages()) {
                page.setIssue(this);
                mPages.add(page);
            }
        }
        // Pages are collected spread by spread, in the order Spread.getPages returns them. Sorting
        // on the stored index puts them in reading order, e.g. collected indices 0, 2, 1 become 0,
        // 1, 2.
        Collections.sort(mPages, (a, b) -> a.getIndexInIssue() - b.getIndexInIssue());
        // Articles are parsed only after mPages is complete and sorted.
        for (JSONObject articleJSON : jsonObjectArray(json.getJSONArray("articles"))) {
            Article article = new Article(articleJSON);
            article.setIssue(this);
            mArticles.add(article);
        }
        // Unlike spreads and articles, adInfos is optional; without it the map stays empty.
        if (json.has("adInfos")) {
            for (JSONObject adInfoJSON : jsonObjectArray(json.getJSONArray("adInfos"))) {
                AdInfo adInfo = new AdInfo(adInfoJSON);
                mAdInfos.put(adInfo.getIdentifier(), adInfo);
            }
        }
    }

    @Override
    public void awakeFromJSONRepresentation(JSONObject json) {
        // The base class goes first, then every spread, then every article, each in list order.
        super.awakeFromJSONRepresentation(json);
        for (Spread spread : mSpreads) {
            spread.awakeFromJSONRepresentation();
        }
        for (Article article : mArticles) {
            article.awakeFromJSONRepresentation();
        }
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        // Adds the six keys the constructor reads with get* to those the base class requires.
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("guid");
        keys.add("metadataVersion");
        keys.add("packageVersion");
        keys.add("usesSpreadLayout");
        keys.add("spreads");
        keys.add("articles");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("guid", mGUID);
        json.put("metadataVersion", mMetadataVersion);
        json.put("packageVersion", mPackageVersion);
        // putOpt skips null values, so unset optional strings are left out and optString(...,
        // null) reads them back as null.
        json.putOpt("variantName", mVariantName);
        json.putOpt("productName", mProductName);
        json.putOpt("productTag", mProductTag);
        if (mPublishDate != null) {
            json.put("publishDate", mPublishDate.getTime());
        }
        json.put("supportsZooming", mSupportsZooming);
        // Widening the float can write extra digits, e.g. 1.1f is stored as about
        // 1.100000023841858; the constructor's cast to float gives 1.1f back.
        json.put("maximumZoomFactor", (double) mMaximumZoomFactor);
        json.put("usesSpreadLayout", mUsesSpreadLayout);
        json.putOpt("adSlotName", mAdSlotName);
        json.put("supportsPortrait", mSupportsPortrait);
        json.put("supportsLandscape", mSupportsLandscape);
        json.putOpt("title", mTitle);
        json.putOpt("longDescription", mLongDescription);
        json.putOpt("commonBitmapStorePath", mCommonBitmapStorePath);
        // Pages have no array of their own; they are written inside each spread's JSON, which is
        // where the constructor collects them from.
        JSONArray spreads = new JSONArray();
        for (Spread spread : mSpreads) {
            spreads.put(spread.jsonRepresentation());
        }
        json.put("spreads", spreads);
        JSONArray articles = new JSONArray();
        for (Article article : mArticles) {
            articles.put(article.jsonRepresentation());
        }
        json.put("articles", articles);
        // adInfos is always written, as an empty array when there are none. HashMap order is
        // unspecified, so the array order can vary, which the keyed map built on reading ignores.
        JSONArray adInfos = new JSONArray();
        for (AdInfo adInfo : mAdInfos.values()) {
            adInfos.put(adInfo.jsonRepresentation());
        }
        json.put("adInfos", adInfos);
        return json;
    }

    /**
     * Stores the articles and lays their pages out: every page gets its issue and its index in
     * reading order, then the pages are grouped into spreads. Without the spread layout each page
     * is its own spread. With it, pages pair up left and right; an article whose first page must
     * be on the right (or left) starts a new spread on that side, and ad pages stand alone.
     */
    public void setArticles(ArrayList<Article> articles) {
        mArticles = articles;
        // A fresh page list; each page's index is its position in it, so indices run 0..n-1 across
        // articles, e.g. articles of 2 and 3 pages give 0, 1 and then 2, 3, 4.
        mPages = new ArrayList<>();
        for (Article article : articles) {
            for (Page page : article.getPages()) {
                page.setIssue(this);
                page.setIndexInIssue(mPages.size());
                mPages.add(page);
            }
        }

        mSpreads = new ArrayList<>();
        // open is the spread whose left side is filled and whose right side is still free; null
        // means the next page starts a new spread.
        Spread open = null;
        for (Page page : mPages) {
            // Without the spread layout, open is never used and each page goes on the left of a
            // spread of its own.
            if (!mUsesSpreadLayout) {
                addSpread().setLeftPage(page);
                continue;
            }
            Article article = page.getArticle();
            // Only an article's first page carries its layout mode; later pages and pages with no
            // article get null and simply fill or open spreads.
            Article.SpreadLayoutMode mode = (article != null && article.getPages().get(0) == page)
                    ? article.getSpreadLayoutMode() : null;
            // Trace: article A with p0, p1, p2, then article B set to FIRST_PAGE_ON_RIGHT with p3,
            // p4, then ad page p5. This gives S0 = p0|p1, S1 = p2|empty, S2 = empty|p3, S3 =
            // p4|empty and S4 = p5 alone.
            if (page.getAdID() != null) {
                // Clearing open before placing the ad leaves any waiting spread with an empty
                // right side.
                open = null;
                addSpread().setLeftPage(page);
            } else if (mode == Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT) {
                // Any waiting spread likewise keeps an empty right side, and this spread gets an
                // empty left side.
                open = null;
                addSpread().setRightPage(page);
            } else if (mode == Article.SpreadLayoutMode.FIRST_PAGE_ON_LEFT || open == null) {
                open = addSpread();
                open.setLeftPage(page);
            } else {
                // Filling the right side closes the spread, so the page after it opens a new one.
                open.setRightPage(page);
                open = null;
            }
        }
    }

    private Spread addSpread() {
        Spread spread = new Spread();
        spread.setIssue(this);
        // The index is the count before adding, so spread indices run 0, 1, 2 and on in creation
        // order.
        spread.setIndexInIssue(mSpreads.size());
        mSpreads.add(spread);
        return spread;
    }

    public List<Article> getArticlesForToc() {
        // Builds a new list on each call, in article order, holding only articles whose
        // isShownInToc is true.
        ArrayList<Article> result = new ArrayList<>();
        for (Article article : mArticles) {
            if (article.isShownInToc()) {
                result.add(article);
            }
        }
        return result;
    }

    /**
     * The box one spread thumbnail of the grid fits in: a third of the screen in portrait and a
     * quarter in landscape.
     */
    public Size boundingSizeForSpreadGridThumbnailsInOrientation(Orientation orientation) {
        Size screen = getScreenSizeForOrientation(orientation);
        // Any orientation other than PORTRAIT, INVALID included, gets 4 columns. Division is in
        // float before flooring, e.g. a 1080x1920 portrait screen gives 360x640, and a width of
        // 1000 gives 333.
        int columns = (orientation == Orientation.PORTRAIT) ? 3 : 4;
        return new Size((float) Math.floor(screen.width / columns), (float) Math.floor(screen.height / columns));
    }

    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        // The thumbnail size is the bounding box itself, with no fitting to the page's shape.
        return boundingSizeForSpreadGridThumbnailsInOrientation(orientation);
    }

    public Size getScreenSizeForOrientation(Orientation orientation) {
        // Anything but LANDSCAPE, INVALID included, gets the portrait size.
        return (orientation == Orientation.LANDSCAPE) ? getScreenLandscapeSize() : getScreenPortraitSize();
    }

    public Size getScreenPortraitSize() {
        return sDisplayEnvironment.getScreenPortraitSize();
    }

    public Size getScreenLandscapeSize() {
        return sDisplayEnvironment.getScreenLandscapeSize();
    }

    public DisplayEnvironment getDisplayEnvironment() {
        return sDisplayEnvironment;
    }

    public boolean supportsOrientation(Orientation orientation) {
        // INVALID, or any value other than the two, yields false.
        return (orientation == Orientation.PORTRAIT) ? mSupportsPortrait
                : (orientation == Orientation.LANDSCAPE) && mSupportsLandscape;
    }

    /**
     * The MDF variants are drawn by the native renderer; the others are plain images.
     */
    public boolean isNativeRenderVariant() {
        // Calling equals on the literals makes a null variant name give false instead of throwing.
        return "m2017".equals(mVariantName) || "m2021".equals(mVariantName);
    }

    /**
     * The user's zoom choice that the reader was opened with; 0 (none) makes the display
     * environment use the issue's own maximum zoom factor.
     */
    public float getCustomMaximumZoomFactor() {
        return mCustomMaximumZoomFactor;
    }

    /**
     * Collection getters return the stored objects, not copies. setArticles replaces mPages and
     * mSpreads with new lists, so a list fetched earlier keeps the old pages.
     */
    public HashMap<String, AdInfo> getAdInfos() { return mAdInfos; }
    public String getAdSlotName() { return mAdSlotName; }
    public File getAdsContainerPath() { return mAdsContainerPath; }
    public String getCommonBitmapStorePath() { return mCommonBitmapStorePath; }
    public String getGUID() { return mGUID; }
    public String getID() { return mID; }
    public File getIssueBasePath() { return mIssueBasePath; }
    public float getMaximumZoomFactor() { return mMaximumZoomFactor; }
    public int getMetadataVersion() { return mMetadataVersion; }
    public int getPackageVersion() { return mPackageVersion; }
    public List<Page> getPages() { return mPages; }
    public String getProductName() { return mProductName; }
    public String getProductTag() { return mProductTag; }
    public Date getPublishDate() { return mPublishDate; }
    public List<Spread> getSpreads() { return mSpreads; }
    public String getTitle() { return mTitle; }
    public boolean supportsLandscape() { return mSupportsLandscape; }
    public boolean supportsPortrait() { return mSupportsPortrait; }
    public boolean usesSpreadLayout() { return mUsesSpreadLayout; }

    public void setAdInfos(HashMap<String, AdInfo> adInfos) { mAdInfos = adInfos; }
    public void setAdSlotName(String adSlotName) { mAdSlotName = adSlotName; }
    public void setAdsContainerPath(File adsContainerPath) { mAdsContainerPath = adsContainerPath; }
    public void setCommonBitmapStorePath(String path) { mCommonBitmapStorePath = path; }
    public void setCustomMaximumZoomFactor(float customMaximumZoomFactor) { mCustomMaximumZoomFactor = customMaximumZoomFactor; }
    public void setGUID(String guid) { mGUID = guid; }
    public void setID(String id) { mID = id; }
    public void setIssueBasePath(File issueBasePath) { mIssueBasePath = issueBasePath; }
    public void setLongDescription(String longDescription) { mLongDescription = longDescription; }
    public void setMaximumZoomFactor(float maximumZoomFactor) { mMaximumZoomFactor = maximumZoomFactor; }
    public void setMetadataVersion(int metadataVersion) { mMetadataVersion = metadataVersion; }
    public void setPackageVersion(int packageVersion) { mPackageVersion = packageVersion; }
    public void setProductName(String productName) { mProductName = productName; }
    public void setProductTag(String productTag) { mProductTag = productTag; }
    public void setPublishDate(Date publishDate) { mPublishDate = publishDate; }
    public void setSupportsLandscape(boolean supportsLandscape) { mSupportsLandscape = supportsLandscape; }
    public void setSupportsPortrait(boolean supportsPortrait) { mSupportsPortrait = supportsPortrait; }
    public void setSupportsZooming(boolean supportsZooming) { mSupportsZooming = supportsZooming; }
    public void setTitle(String title) { mTitle = title; }
    public void setUsesSpreadLayout(boolean usesSpreadLayout) { mUsesSpreadLayout = usesSpreadLayout; }
    public void setVariantName(String variantName) { mVariantName = variantName; }

    @Override
    public String toString() {
        return "Issue@" + Integer.toHexString(super.hashCode()) + "{ id=" + mID + ", guid=" + mGUID
                + ", pages=" + mPages.size() + ", spreads=" + mSpreads.size() + " }";
    }
}
