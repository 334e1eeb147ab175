/*
 * Models one page of an issue, read from and written back to a JSON dictionary. The JSON
 * constructor reads the index, guid, optional ids and up to two PageOrientation children (portrait
 * and landscape), links each child back to this page and caches the present ones in a list. The
 * links to Issue, Spread and Article are not part of the JSON and are set afterwards through
 * setters. The size methods assert that the issue is set and combine the page size with the
 * issue's zoom factors, its display environment and the canvas bitmap limit. Ad pages take the
 * fullscreen layout, which skips zoom scaling in the legacy render path and in view sizing.
 */
package fi.selbenix.maggio.reader.model;


import fi.selbenix.common.Assertions;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.MaggioGlobals;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Page extends BaseModel {

    /**
     * Position of the page within its issue; a required JSON key, so the JSON constructor fails
     * without it.
     */
    private int mIndexInIssue;
    private String mGuid;
    private String mAnalyticsID;
    private String mAdID;
    /**
     * Either orientation may be null, but isValidJSON rejects a dictionary in which both are
     * missing or null.
     */
    private PageOrientation mPortraitPageOrientation;
    private PageOrientation mLandscapePageOrientation;
    /**
     * Stays false when the "noAdsAfter" key is absent from the JSON.
     */
    private boolean mNoAdsAfter;
    /**
     * Changed only through setSlotAdPage; it is neither read from nor written to JSON.
     */
    private boolean mIsSlotAdPage;

    // non-JSON properties

    private ArrayList<PageOrientation> mPageOrientations;
    /**
     * Must be set before any of the size methods run, because each of them asserts that it is
     * non-null.
     */
    private Issue mIssue;
    private Spread mSpread;
    private boolean mAdLoaded;
    private Article mArticle;

    /**
     * Builds a new list every time, portrait first and then landscape, leaving out null entries.
     * The default constructor never calls it, so getPageOrientations returns null until one of the
     * orientation setters runs.
     */
    private void updatePageOrientations() {
        mPageOrientations = new ArrayList<>();

        if (mPortraitPageOrientation != null) {
            mPageOrientations.add(mPortraitPageOrientation);
        }
        if (mLandscapePageOrientation != null) {
            mPageOrientations.add(mLandscapePageOrientation);
        }
    }

    @Override
    public void awakeFromJSONRepresentation(JSONObject json) {
        // The base class handles its own state first; then each orientation that is present gets
        // its own awake step.
        super.awakeFromJSONRepresentation(json);
        if (mPortraitPageOrientation != null) {
            mPortraitPageOrientation.awakeFromJSONRepresentation();
        }
        if (mLandscapePageOrientation != null) {
            mLandscapePageOrientation.awakeFromJSONRepresentation();
        }
    }

    public String getAdID() {
        return mAdID;
    }

    public String getAnalyticsID() {
        return mAnalyticsID;
    }

    public Article getArticle() {
        return mArticle;
    }

    public String getGuid() {
        return mGuid;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public PageOrientation getLandscapePageOrientation() {
        return mLandscapePageOrientation;
    }

    /**
     * Any value other than PORTRAIT returns the landscape orientation.
     */
    public PageOrientation getPageOrientation(Orientation orientation) {
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        return (orientation == Orientation.PORTRAIT) ? mPortraitPageOrientation
                                                     : mLandscapePageOrientation;
    }

    public ArrayList<PageOrientation> getPageOrientations() {
        return mPageOrientations;
    }

    public PageOrientation getPortraitPageOrientation() {
        return mPortraitPageOrientation;
    }

    public Spread getSpread() {
        return mSpread;
    }

    /**
     * Any orientation other than PORTRAIT or LANDSCAPE gives false.
     */
    public boolean hasPageOrientationForOrientation(Orientation orientation) {
        boolean found = false;
        if (orientation == Orientation.PORTRAIT) {
            found = (mPortraitPageOrientation != null);
        } else if (orientation == Orientation.LANDSCAPE) {
            found = (mLandscapePageOrientation != null);
        }
        return found;
    }

    public boolean isAdLoaded() {
        return mAdLoaded;
    }

    public boolean isAdPage() {
        // A page counts as an ad page if it has an ad id or is flagged as a slot ad.
        return (mAdID != null) || isSlotAdPage();
    }

    public boolean isNoAdsAfter() {
        return mNoAdsAfter;
    }

    public boolean isSlotAdPage() {
        return mIsSlotAdPage;
    }

    @Override
    public boolean isValidJSON(JSONObject json) throws JSONParsingException {
        if (!super.isValidJSON(json)) {
            return false;
        }

        // isNull is true both for a missing key and for an explicit JSON null, so the page is
        // rejected only when neither orientation has a value.
        if (json.isNull("portraitPageOrientation") && json.isNull("landscapePageOrientation")) {
            Log.error(
                    "Dictionary is missing keys 'portraitPageOrientation' and/or 'landscapePageOrientation', json: '"
                            + json + "'.");
            return false;
        }

        return true;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();

        // indexInIssue and noAdsAfter are always written; the string ids and the orientations are
        // written only when non-null.
        json.put("indexInIssue", mIndexInIssue);

        if (mGuid != null) {
            json.put("guid", mGuid);
        }
        if (mAnalyticsID != null) {
            json.put("analyticsID", mAnalyticsID);
        }
        if (mAdID != null) {
            json.put("adID", mAdID);
        }
        if (mPortraitPageOrientation != null) {
            json.put("portraitPageOrientation", mPortraitPageOrientation.jsonRepresentation());
        }
        if (mLandscapePageOrientation != null) {
            json.put("landscapePageOrientation", mLandscapePageOrientation.jsonRepresentation());
        }
        json.put("noAdsAfter", mNoAdsAfter);

        return json;
    }

    public Page() {
        super();
    }

    public Page(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        // getInt and getString throw JSONException when the key is missing, so indexInIssue and
        // guid are required here, while analyticsID, adID and noAdsAfter are optional.
        mIndexInIssue = json.getInt("indexInIssue");
        mGuid = json.getString("guid");
        if (json.has("analyticsID")) {
            mAnalyticsID = json.getString("analyticsID");
        }
        if (json.has("adID")) {
            mAdID = json.getString("adID");
        }
        // The orientation keys are checked with isNull, so an explicit null is treated the same as
        // a missing key. setPage gives each child its back-link to this page.
        if (!json.isNull("portraitPageOrientation")) {
            mPortraitPageOrientation =
                    new PageOrientation(json.getJSONObject("portraitPageOrientation"));
            mPortraitPageOrientation.setPage(this);
        }
        if (!json.isNull("landscapePageOrientation")) {
            mLandscapePageOrientation =
                    new PageOrientation(json.getJSONObject("landscapePageOrientation"));
            mLandscapePageOrientation.setPage(this);
        }
        if (json.has("noAdsAfter")) {
            mNoAdsAfter = json.getBoolean("noAdsAfter");
        }

        updatePageOrientations();
    }

    /**
     * Fullscreen (ad) pages render at the plain page size; other pages are scaled by the issue's
     * maximum zoom factor, e.g. a 768x1024 page with factor 2.0 becomes 1536x2048.
     */
    private IntSize maximumZoomedRenderSizeForOrientationLegacy(
            Orientation orientation,
            Size pageSize) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        IntSize maximumRenderSize;

        if (wantsFullscreenLayout()) {
            maximumRenderSize = pageSize.getIntSize();
        } else {
            float maximumZoomFactor = getIssue().getMaximumZoomFactor();
            Size maximumSize = pageSize.scale(maximumZoomFactor);
            maximumRenderSize = maximumSize.getIntSize();
        }

        return maximumRenderSize;
    }

    public IntSize maximumZoomedRenderSizeForOrientation(Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        PageOrientation pageOrientation = getPageOrientation(orientation);
        Size pageSize = pageOrientation.getPageSize();

        IntSize maximumRenderSize;
        Issue issue = getIssue();
        // The native variant gets its scale factor from the display environment, then applies two
        // caps in turn: first the canvas bitmap limit, then 4096 pixels per side.
        if (issue.isNativeRenderVariant()) {
            // Native render variant.

            float scaleFactor = getIssue().getDisplayEnvironment().getMaxZoomedRenderScaleFactor(
                    getIssue().getCustomMaximumZoomFactor(),
                    pageOrientation.getOriginalPageSize(),
                    pageSize,
                    getIssue().getMaximumZoomFactor());

            Size maximumSize = pageSize.scale(scaleFactor);

            // Take the maximum bitmap size into account.

            int maxBitmapSize = MaggioGlobals.CANVAS.getMaxBitmapSize();
            // Shrinks only when a side is larger than the bitmap limit; sizes already inside the
            // limit keep the zoomed size.
            if ((((float) maxBitmapSize) < maximumSize.width)
                    || (((float) maxBitmapSize) < maximumSize.height)) {
                maximumSize = maximumSize.scaleToFitInSize(
                        (double) maxBitmapSize,
                        (double) maxBitmapSize);
            }

            // Never exceed 4096 pixels on either side.

            if (((4096.0f < maximumSize.width)
                    || (4096.0f < maximumSize.height))) {
                maximumSize = maximumSize.scaleToFitInSize(4096.0, 4096.0);
            }

            maximumRenderSize = maximumSize.getIntSize();
        } else {
            // Legacy

            maximumRenderSize = maximumZoomedRenderSizeForOrientationLegacy(orientation, pageSize);
        }

        return maximumRenderSize;
    }

    public Size maximumZoomedViewSizeForOrientation(Orientation orientation) {
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(hasPageOrientationForOrientation(orientation));

        PageOrientation pageOrientation = getPageOrientation(orientation);
        Size pageSize = pageOrientation.getPageSize();

        Size maximumViewSize;
        // Fullscreen pages return the page size object itself, unscaled; other pages are scaled by
        // the factor the display environment computes from the custom and maximum zoom factors and
        // the original and current page sizes.
        if (wantsFullscreenLayout()) {
            maximumViewSize = pageSize;
        } else {
            float scaleFactor = getIssue().getDisplayEnvironment().getMaxZoomedViewScaleFactor(
                    getIssue().getCustomMaximumZoomFactor(),
                    pageOrientation.getOriginalPageSize(),
                    pageSize,
                    getIssue().getMaximumZoomFactor());

            maximumViewSize = pageSize.scale(scaleFactor);
        }

        return maximumViewSize;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        // Adds the two page keys to those the base class requires.
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("indexInIssue");
        keys.add("guid");
        return keys;
    }

    public Size scaledImageSize(
            final int width,
            final int height,
            Orientation orientation,
            boolean canUpscale) {

        Size pageSize = getPageOrientation(orientation).getPageSize();
        // Both page dimensions must be positive.
        Assertions.assertTrue((0.0f < pageSize.width) && (0.0f < pageSize.height));

        Size scaledSize;
        // Without canUpscale, a page that already fits is returned at its own size: a 500x700 page
        // requested at 1000x1000 gives 500x700. Otherwise it is fitted into width x height.
        if (canUpscale || (pageSize.width > width) || (pageSize.height > height)) {
            scaledSize = pageSize.scaleToFitInSize(width, height);

            Size screenSize = getIssue().getScreenSizeForOrientation(orientation);
            // When the requested width is under half the issue's screen width for this
            // orientation, the page size is fitted once more into the first result.
            boolean scaleBitmapToFitView = ((float) width) < (screenSize.width / 2.0f);
            if (scaleBitmapToFitView) {
                scaledSize = pageSize.scaleToFitInSize(scaledSize);
            }

            // The result is expected to have whole-number dimensions.
            Assertions.assertTrue(
                    ((int) scaledSize.width) == scaledSize.width
                            && ((int) scaledSize.height) == scaledSize.height);
        } else {
            scaledSize = pageSize;
        }

        return scaledSize;
    }

    public void setAdID(String adID) {
        mAdID = adID;
    }

    public void setAdLoaded(boolean adLoaded) {
        mAdLoaded = adLoaded;
    }

    public void setAnalyticsID(String analyticsID) {
        mAnalyticsID = analyticsID;
    }

    public void setArticle(Article article) {
        mArticle = article;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public void setLandscapePageOrientation(PageOrientation landscapePageOrientation) {
        // The old orientation's back-link is cleared before the new one is attached, so each
        // orientation points only at the page that holds it. The argument must be non-null, since
        // setPage is called on it, and the cached list is rebuilt.
        if (mLandscapePageOrientation != null) {
            mLandscapePageOrientation.setPage(null);
        }

        mLandscapePageOrientation = landscapePageOrientation;
        mLandscapePageOrientation.setPage(this);
        updatePageOrientations();
    }

    public void setNoAdsAfter(boolean noAdsAfter) {
        mNoAdsAfter = noAdsAfter;
    }

    public void setPortraitPageOrientation(PageOrientation portraitPageOrientation) {
        // Same steps as the landscape setter: detach the old child, attach the new one and rebuild
        // the cached list.
        if (mPortraitPageOrientation != null) {
            mPortraitPageOrientation.setPage(null);
        }

        mPortraitPageOrientation = portraitPageOrientation;
        mPortraitPageOrientation.setPage(this);
        updatePageOrientations();
    }

    public void setSlotAdPage(boolean slotAdPage) {
        mIsSlotAdPage = slotAdPage;
    }

    public void setSpread(Spread spread) {
        mSpread = spread;
    }

    public Size thumbnailSizeForSpreadOrientation(Orientation spreadOrientation) {
        Assertions.assertTrue(spreadOrientation.isValid());
        Assertions.assertTrue(getIssue() != null);
        Assertions.assertTrue(getSpread() != null);

        // A forced page orientation on the spread overrides the orientation passed in.
        Orientation pageOrientation =
                getSpread().hasForcedPageOrientation() ? getSpread().getForcedPageOrientation()
                                                       : spreadOrientation;
        PageOrientation orientation = getPageOrientation(pageOrientation);
        if (orientation == null) {
            Log.warn("Page orientation is null.");
            return null;
        }

        ArrayList<Thumbnail> thumbnails = orientation.getThumbnails();
        Assertions.assertTrue(thumbnails.size() > 0);

        // Portrait-only pages in a spread layout use the last thumbnail in portrait.

        Thumbnail thumbnail;
        boolean hasPortraitPage = hasPageOrientationForOrientation(Orientation.PORTRAIT);
        boolean hasLandscapePage = hasPageOrientationForOrientation(Orientation.LANDSCAPE);
        // For a portrait-only page in spread layout, a landscape spread uses the first thumbnail;
        // with three thumbnails, a portrait spread uses the one at index 2.
        if (hasPortraitPage && !hasLandscapePage && (getIssue().usesSpreadLayout())) {
            thumbnail = (spreadOrientation == Orientation.PORTRAIT) ?
                    thumbnails.get(thumbnails.size() - 1) : thumbnails.get(0);
        } else {
            thumbnail = thumbnails.get(0);
        }

        return thumbnail.getSize();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // The hex part comes from the base class hashCode, which tells page instances apart in
        // logs.
        s.append("Page@").append(Integer.toHexString(super.hashCode())).append("{");
        s.append(" indexInIssue=").append(mIndexInIssue);
        if (mAdID != null) {
            s.append(", adID=").append(mAdID);
        }
        s.append(", noAdsAfter=").append(mNoAdsAfter).append(" }");
        return s.toString();
    }

    public boolean wantsFullscreenLayout() {
        // Fullscreen layout is used exactly when the page is an ad page.
        return isAdPage();
    }

    public Size scaledImageSize(
            Size size,
            Orientation orientation,
            boolean canUpscale) {
        // The float dimensions are cut to ints by the casts, e.g. 767.9 becomes 767.
        return scaledImageSize(
                (int) size.width,
                (int) size.height,
                orientation,
                canUpscale);
    }

}
