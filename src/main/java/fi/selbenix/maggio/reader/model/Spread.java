/*
 * Spread models one spread of an issue, holding a left page, a right page or both, and computes
 * where those pages sit inside a bounding size. It is built from JSON and written back to JSON,
 * and setting a page links that page back to the spread. frameForBoundingSize sizes the whole
 * spread, frameForPage places one page inside it, and both rely on combinedFrameOfPages when two
 * pages sit side by side in half-width columns. gridThumbnailSizeForPage and allImageSizes chain
 * these calls to get the sizes that images are needed at. The layout methods read the owning
 * Issue, so setIssue must be called before them, and a forced page orientation overrides the
 * orientation the caller passes.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Spread extends BaseModel {

    /**
     * Either page may be null, but isValidJSON rejects JSON where both are missing, and
     * getPageCount throws if both are null.
     */
    private Page mLeftPage;
    private Page mRightPage;

    // The orientation mode in which the spread is shown for both pages.
    // INVALID means no orientation is forced and the spread orientation is used.
    private Orientation mForcedPageOrientation = Orientation.INVALID;

    /**
     * Position of this spread in its issue, read from the required "indexInIssue" key.
     */
    private int mIndexInIssue;
    /**
     * Not part of the JSON form, so it stays null until setIssue is called; the layout methods
     * assert or log when it is missing.
     */
    private Issue mIssue;

    // Constructor
    public Spread() {
    }

    /**
     * Both pages and the forced orientation are optional keys, while "indexInIssue" must be
     * present, since getInt throws JSONException when the key is absent.
     */
    public Spread(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        if (!json.isNull("leftPage"))
            setLeftPage(new Page(json.getJSONObject("leftPage")));
        if (!json.isNull("rightPage"))
            setRightPage(new Page(json.getJSONObject("rightPage")));

        if (json.has("forcedPageOrientation"))
            mForcedPageOrientation = Orientation.fromInt(json.getInt("forcedPageOrientation"));

        mIndexInIssue = json.getInt("indexInIssue");
    }

    // Getters / Setters
    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public void setIndexInIssue(int inIndexInIssue) {
        mIndexInIssue = inIndexInIssue;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(Issue inIssue) {
        mIssue = inIssue;
    }

    public Page getLeftPage() {
        return mLeftPage;
    }

    /**
     * The argument must not be null, because the back-link call dereferences it straight away.
     */
    public void setLeftPage(Page inLeftPage) {
        mLeftPage = inLeftPage;
        mLeftPage.setSpread(this);
    }

    public Page getRightPage() {
        return mRightPage;
    }

    public void setRightPage(Page inRightPage) {
        mRightPage = inRightPage;
        mRightPage.setSpread(this);
    }

    // Gets the first page in spread from left to right
    //
    // Useful when want to get first top visible page of the two page spread
    public Page getFirstPage() {
        // For a spread holding only a right page, this returns the right page; it returns null
        // only when the spread has no pages.
        if (mLeftPage != null) {
            return mLeftPage;
        }
        if (mRightPage != null) {
            return mRightPage;
        }
        return null;
    }

    // Gets the last page in spread from left to right
    //
    // Useful when want to get last top visible page of the two page spread
    public Page getLastPage() {
        if (mRightPage != null) {
            return mRightPage;
        }
        if (mLeftPage != null) {
            return mLeftPage;
        }
        return null;
    }

    /**
     * A new list is built on each call, in left-to-right order, with zero to two entries.
     */
    public ArrayList<Page> getPages() {
        ArrayList<Page> pages = new ArrayList<>();
        if (mLeftPage != null) {
            pages.add(mLeftPage);
        }
        if (mRightPage != null) {
            pages.add(mRightPage);
        }
        return pages;
    }

    /**
     * An empty spread throws instead of returning zero, so callers never see a count of 0.
     */
    public int getPageCount() {
        if (mLeftPage != null && mRightPage != null) {
            return 2;
        } else if (mLeftPage != null) {
            return 1;
        } else if (mRightPage != null) {
            return 1;
        } else {
            throw new IllegalStateException("Spread doesn't have pages '" + this + "'");
        }
    }

    public boolean hasForcedPageOrientation() {
        return mForcedPageOrientation != Orientation.INVALID;
    }

    public Orientation getForcedPageOrientation() {
        return mForcedPageOrientation;
    }

    public void setForcedPageOrientation(Orientation inForcedPageOrientation) {
        mForcedPageOrientation = inForcedPageOrientation;
    }

    /**
     * True only for a single-page spread in an issue with spread layout whose page wants
     * fullscreen layout and has a landscape orientation. Without an issue it logs and returns
     * false.
     */
    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        if (mIssue == null) {
            Log.error("Issue is missing");
            return false;
        }
        return (getPageCount() == 1) &&
               getIssue().usesSpreadLayout() &&
               getFirstPage().wantsFullscreenLayout() &&
               getFirstPage().hasPageOrientationForOrientation(Orientation.LANDSCAPE);
    }

    // Returns frame that bounds combined pages in spread using the bounding size given
    private Rect combinedFrameOfPages(Size spreadSize,
                                      Orientation spreadOrientation,
                                      boolean allowPageScale,
                                      Page leftPage,
                                      Page rightPage,
                                      Rect outLeftPageFrame,
                                      Rect outRightPageFrame) {
        // The copy keeps the caller's size unchanged while the width is halved, so each page is
        // scaled into one column. For example, a 1000x800 spread gives each page a 500x800 column.
        spreadSize = spreadSize.copy();
        spreadSize.width = (int) (spreadSize.width / 2.0);

        Rect left = new Rect();
        Rect right = new Rect();

        // Right jusfitfy left page and vertically center
        Size leftImageSize = leftPage.scaledImageSize(spreadSize, spreadOrientation, allowPageScale);
        left.right = (int) leftImageSize.width;
        left.bottom = (int) leftImageSize.height;
        // Each page is right-justified in its column and centred vertically. A 400x600 page in a
        // 500x800 column lands at (100,100)-(500,700), so left.right always ends at the half
        // width.
        left.offsetTo((int) (spreadSize.width - left.width()), (int) ((spreadSize.height - left.height()) / 2.0));

        // Left justify right page and vertically center
        Size rightImageSize = rightPage.scaledImageSize(spreadSize, spreadOrientation, allowPageScale);
        right.right = (int) rightImageSize.width;
        right.bottom = (int) rightImageSize.height;
        // Starting at left.right makes the right page abut the left one at the midpoint. A 450x700
        // page lands at (500,50)-(950,750), and the union with the left page is
        // (100,50)-(950,750).
        right.offsetTo(left.right, (int) ((spreadSize.height - right.height()) / 2.0));

        Rect zoomSize = new Rect(left);
        zoomSize.union(right);

        if (outLeftPageFrame != null) {
            outLeftPageFrame.set(left);
        }
        if (outRightPageFrame != null) {
            outRightPageFrame.set(right);
        }

        return zoomSize;
    }

    // Returns frame that bounds spread within the given size
    public Rect frameForBoundingSize(Size size, Orientation orientation) {
        // The size must be positive, the orientation valid and the issue set before any frame is
        // computed.
        Assertions.assertTrue(size.width > 0 && size.height > 0);
        Assertions.assertTrue(orientation.isValid());
        Assertions.assertTrue(getIssue() != null);

        Rect frame;
        if (getPageCount() == 1) {

            Page page = getFirstPage();
            Orientation pageOrientation = orientation;

            if (hasForcedPageOrientation()) {
                pageOrientation = getForcedPageOrientation();
            }

            // A single page with a forced orientation in a spread-layout issue is laid out as if
            // it filled both columns, so its frame is as wide as a two-page spread.
            if (hasForcedPageOrientation() && getIssue().usesSpreadLayout()) {

                // If we have forced orientation publication with a spread layout, calculate
                // rect for spread of two same pages
                Page doublePage = page;
                frame = combinedFrameOfPages(size, pageOrientation, true, doublePage,
                        doublePage, null, null);

            } else {
                // With midpoint centring and forced-single off, the page is scaled to the whole
                // size and centred horizontally, with upscaling and the landscape thumbnail
                // variant both allowed.
                frame = frameForPage(page, size, pageOrientation, false, false, true, true);
            }

        } else {
            // A two-page spread is only valid in an issue that uses spread layout.
            Assertions.assertTrue(getIssue().usesSpreadLayout());
            Assertions.assertTrue(getLeftPage() != null);
            Assertions.assertTrue(getRightPage() != null);

            Orientation pageOrientation = orientation;
            if (hasForcedPageOrientation()) {
                pageOrientation = getForcedPageOrientation();
            }

            frame = combinedFrameOfPages(size, pageOrientation, true, getLeftPage(), getRightPage(), null, null);
        }

        Assertions.assertTrue(frame.width() > 0 && frame.width() <= size.width);
        Assertions.assertTrue(frame.height() > 0 && frame.height() <= size.height);

        // The width of a two-page frame is made even so that both halves get equal whole pixels. A
        // width of 951 becomes 952 when the size allows it; otherwise the rounded-down even value,
        // 950, is assigned to right.
        if (getPageCount() == 2) {
            double doubleSpreadWidth = Math.ceil(frame.width() / 2.) * 2;
            if (size.width >= doubleSpreadWidth) {
                frame.right = (int) (frame.left + doubleSpreadWidth);
            } else {
                frame.right =
                        (int) (Math.floor(frame.width() / 2.) * 2);
            }
        }
        return frame;
    }

    public Rect frameForPage(Page page,
                             Size spreadSize,
                             Orientation spreadOrientation,
                             boolean centerSpreadMidPoint,
                             boolean forceSingle,
                             boolean allowUpscale,
                             boolean allowLandscapeThumbnailVariant) {
        // A forced orientation replaces the requested one for scaling the page, but the
        // screen-width check below still uses spreadOrientation.
        Orientation pageOrientation;
        if (hasForcedPageOrientation()) {
            pageOrientation = getForcedPageOrientation();
        } else {
            pageOrientation = spreadOrientation;
        }

        Rect frame = new Rect();

        // This branch runs for a single-page spread, or for either page of a two-page spread when
        // forceSingle asks for one page on its own.
        if (getPageCount() == 1 || forceSingle) {
            float displayWidth = getIssue().getScreenSizeForOrientation(spreadOrientation).width;
            // The target counts as too small when it is narrower than half the issue's screen
            // width. With a screen width of 1200, a width of 500 is too small because it is under
            // 600.
            boolean tooSmallToRenderInDoublePageSpread = spreadSize.width < displayWidth / 2.0F;

            boolean useLandscapeVariant = allowLandscapeThumbnailVariant &&
                                          tooSmallToRenderInDoublePageSpread &&
                                          getShouldUseLandscapeLayoutForThumbnails();

            if (useLandscapeVariant) {
                pageOrientation = Orientation.LANDSCAPE;
            }

            Size spreadSizeCopy = spreadSize.copy();
            // Center single page in double spread view
            if (centerSpreadMidPoint &&
                getIssue().usesSpreadLayout() &&
                !useLandscapeVariant &&
                !getFirstPage().wantsFullscreenLayout()) {
                spreadSizeCopy.width = (int) (spreadSizeCopy.width / 2.);
            }

            Size imageSize;
            // Fullscreen pages fill the available width and one pixel less than the height,
            // without keeping the image's aspect ratio.
            if (page.wantsFullscreenLayout()) {
                imageSize = new Size(spreadSizeCopy.width, spreadSizeCopy.height - 1);
            } else {
                imageSize = page.scaledImageSize(spreadSizeCopy, pageOrientation, allowUpscale);
            }

            frame.left = 0;
            frame.top = 0;
            frame.right = (int) imageSize.width;
            frame.bottom = (int) imageSize.height;

            // Landscape-variant, fullscreen and forced-single pages are centred across the full
            // width. Otherwise the left page is right-justified in its column and any other page
            // starts at the column width. With a column of 500 and an image 400 wide, the left
            // page starts at x 100 and the right page at x 500.
            if (getIssue().usesSpreadLayout()) {
                if (useLandscapeVariant || page.wantsFullscreenLayout()) {
                    frame.offsetTo((int) ((spreadSize.width - imageSize.width) / 2.0), (int) 0);
                } else if (forceSingle) {
                    frame.offsetTo((int) (((spreadSize.width - imageSize.width) / 2.0)), (int) 0);
                } else {
                    Page currentPage = page;
                    frame.offsetTo(
                        (int)(currentPage == getLeftPage()
                            ? (spreadSizeCopy.width - imageSize.width)
                            : spreadSizeCopy.width), 0);
                }
            } else {
                frame.offsetTo((int) ((spreadSize.width - imageSize.width) / 2.0), (int) 0);
            }

        } else {
            // The two-page path only supports midpoint placement. Both frames are computed
            // together, and the right frame is returned for any page that is not the left page.
            Assertions.assertTrue(centerSpreadMidPoint);
            frame = new Rect();
            Rect rightFrame = new Rect();
            combinedFrameOfPages(spreadSize, pageOrientation, allowUpscale, getLeftPage(), getRightPage(), frame, rightFrame);
            if (page != getLeftPage()) {
                frame = rightFrame;
            }
        }

        // Every branch ends with vertical centring in the full spread height, replacing the top
        // set earlier.
        frame.offsetTo(frame.left, (int) ((spreadSize.height - frame.height()) / 2.0));

        return frame;
    }

    // Returns size bounded by the given target size where thumbnails in grid can be rendered
    public Size gridThumbnailSizeForPage(Page page, Orientation orientation) {
        Assertions.assertTrue(getIssue() != null);

        Assertions.assertTrue(getIssue().supportsPortrait() || getIssue().supportsLandscape());

        // The whole spread is fitted into the issue's grid bounds first. The page is then placed
        // using the full bounds width and the spread's height, so a page in a two-page spread
        // takes its own column.
        Size bounds =
            getIssue().boundingSizeForSpreadGridThumbnailsInOrientation(orientation);

        Size spreadSize = Size.sizeFromRect(frameForBoundingSize(bounds, orientation));
        Assertions.assertTrue(spreadSize.width <= bounds.width);
        Assertions.assertTrue(spreadSize.height <= bounds.height);

        return Size.sizeFromRect(
            frameForPage(page, new Size(bounds.width, spreadSize.height), orientation, true, false, true, false));
    }

    /**
     * The list holds the default screen size first and the grid thumbnail size last. In spread
     * layout it may also hold the other orientation's thumbnail at index 1, or a landscape
     * thumbnail variant at the end. It returns null when the issue is missing.
     */
    public ArrayList<Size> allImageSizes(Page page, Orientation orientation) {
        Issue issue = getIssue();
        Assertions.assertTrue(orientation.isValid());

        // This assertion runs before the null check on the issue, and getPages only reads the page
        // fields.
        Assertions.assertTrue(getPages().contains(page));
        if (issue == null) {
            Log.warn("Issue is null.");
            return null;
        }

        Assertions.assertTrue(issue.supportsPortrait() || issue.supportsLandscape());
        final Size maxSize = issue.getScreenSizeForOrientation(orientation);
        float defaultWidth = maxSize.width;
        // When the issue uses spread layout and supports this orientation, the default width
        // covers two screens. An 800x1280 portrait screen gives a 1600x1280 bound.
        if (issue.usesSpreadLayout() && issue.supportsOrientation(orientation)) {
            defaultWidth *= 2;
        }
        final Rect rect = frameForBoundingSize(new Size(defaultWidth, maxSize.height), orientation);
        final Size defaultSize =
            Size.sizeFromRect(
                frameForPage(
                    page, new Size(defaultWidth, rect.height()), orientation, true, false, true, false));

        final Size thumbnailSize = gridThumbnailSizeForPage(page, orientation);
        ArrayList<Size> sizes = new ArrayList<>();
        sizes.add(defaultSize);
        sizes.add(thumbnailSize);

        if (issue.usesSpreadLayout()) {
            if (issue.supportsOrientation(orientation)) {
                Orientation otherOrientation = orientation.getOtherOrientation();
                if (!page.hasPageOrientationForOrientation(otherOrientation)) {
                    Size size2 = gridThumbnailSizeForPage(page, otherOrientation);
                    // Inserting at index 1 keeps the default size first and the thumbnail of this
                    // orientation last.
                    sizes.add(1, size2);
                }
            } else if (getShouldUseLandscapeLayoutForThumbnails()) {
                final Orientation otherOrientation = orientation.getOtherOrientation();

                Assertions.assertTrue(otherOrientation == Orientation.PORTRAIT);
                Assertions.assertTrue(orientation == Orientation.LANDSCAPE);
                Size bounds =
                    issue.boundingSizeForSpreadGridThumbnailsInOrientation(
                        otherOrientation);
                // The grid bounds come from portrait, but the frames are computed in landscape,
                // and upscaling is off for this extra size.
                Size imageSize = Size.sizeFromRect(frameForBoundingSize(bounds, orientation));
                Size size2 =
                    Size.sizeFromRect(
                        frameForPage(
                            page, new Size(bounds.width, imageSize.height), orientation, true, false, false, false));
                sizes.add(size2);
            }
        }
        return sizes;
    }

    // Debugging
    @Override
    public String toString() {
        return "Spread@" + Integer.toHexString(super.hashCode()) + "{ " +
               "indexInIssue=" + mIndexInIssue +
               ", leftPage=" + ((mLeftPage != null) ? mLeftPage.getIndexInIssue() : "none") +
               ", rightPage=" + ((mRightPage != null) ? mRightPage.getIndexInIssue() : "none") +
               (hasForcedPageOrientation() ? ", forcedPageOrientation=" + mForcedPageOrientation : "") +
               " }";
    }

    // MARK: BaseModel
    @Override
    public boolean isValidJSON(JSONObject json) throws JSONParsingException {
        if (!super.isValidJSON(json)) {
            return false;
        }
        // A spread needs at least one page: JSON where both keys are absent or null is rejected.
        if (json.isNull("leftPage") && json.isNull("rightPage")) {
            Log.error("Dictionary is missing keys 'leftPage' and/or 'rightPage', json: '" + json + "'.");
            return false;
        }

        return true;
    }

    @Override
    public void awakeFromJSONRepresentation(JSONObject dictionary) {
        // After the base class is awakened, the call is passed on to each page that is present.
        super.awakeFromJSONRepresentation(dictionary);

        if (getLeftPage() != null) {
            getLeftPage().awakeFromJSONRepresentation();
        }
        if (getRightPage() != null) {
            getRightPage().awakeFromJSONRepresentation();
        }
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        // Only "indexInIssue" is added here, since both page keys are optional and are checked in
        // isValidJSON.
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("indexInIssue");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        // The output mirrors the JSON constructor: missing pages are left out, and the forced
        // orientation is written only when it is not INVALID, so parsing the output restores the
        // INVALID default. The issue link is not written.
        JSONObject json = super.jsonRepresentationInternal();

        if (getLeftPage() != null)
            json.put("leftPage", getLeftPage().jsonRepresentation());
        if (getRightPage() != null)
            json.put("rightPage", getRightPage().jsonRepresentation());

        if (hasForcedPageOrientation()) {
            json.put("forcedPageOrientation", getForcedPageOrientation().toInt());
        }

        json.put("indexInIssue", mIndexInIssue);

        return json;
    }
}
