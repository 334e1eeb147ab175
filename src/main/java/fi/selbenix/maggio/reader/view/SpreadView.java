/*
 * Lays out one spread of an issue inside a ZoomView and keeps its rendering in step with zooming.
 * layoutSpread tears down earlier content, cancelling queued renders and destroying WebViews, then
 * builds one TilingImageView per page at the spread's frame for it, queues a page render on the
 * ImageRenderQueue and stacks WebViews for HTML overlays on top. set, setForceOnePageLayout and
 * size changes all lead to layoutSpread, which builds nothing until a spread, a valid orientation
 * and a non-zero size are all present. Each zoom change reaches updateTiles, which queues tile
 * renders for the visible part of each page.
 */
package fi.selbenix.maggio.reader.view;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.loading.ContentDataLoader;
import fi.selbenix.maggio.reader.model.ContentData;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Spread;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.rendering.Operation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one spread: each page image laid out by the spread's frames, the pages' HTML overlays
 * and, where enabled, crossword overlays, all inside a ZoomView. When zoomed in, the visible
 * part of each page is drawn again as high-resolution tiles.
 */
public class SpreadView extends FrameLayout {
    private final Activity mActivity;
    private final int mViewMode;
    private final String mPresentationIdentifier;
    private final boolean mEnableCrosswords;
    private final ZoomView mZoomView;
    /**
     * Kept in the order of the spread's pages, each view tagged with its PageViewModel, which
     * updateTiles reads back.
     */
    private final List<TilingImageView> mPageViews = new ArrayList<>();
    /**
     * Whole-page renders, cancelled on every relayout and on recycle.
     */
    private final List<Operation> mOperations = new ArrayList<>();
    /**
     * Tile renders, cancelled on every zoom change as well as on relayout and recycle.
     */
    private final List<Operation> mTileOperations = new ArrayList<>();
    private ZoomView.ZoomViewListener mZoomViewListener;
    private SpreadViewModel mSpread;
    /**
     * Stays INVALID until set is called, which keeps layoutSpread from building anything.
     */
    private Orientation mOrientation = Orientation.INVALID;
    private boolean mInteractive;
    private boolean mForceOnePageLayout;

    public SpreadView(Activity activity, int viewMode, String presentationIdentifier, boolean enableCrosswords) {
        super(activity);
        mActivity = activity;
        mViewMode = viewMode;
        mPresentationIdentifier = presentationIdentifier;
        mEnableCrosswords = enableCrosswords;
        mZoomView = new ZoomView(activity);
        addView(mZoomView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Tiles are requested first, then the outside listener, if any, is told of the new scale.
        mZoomView.setZoomViewListener((zoomView, scale) -> {
            updateTiles();
            if (mZoomViewListener != null) {
                mZoomViewListener.onZoomChanged(zoomView, scale);
            }
        });
    }

    public SpreadViewModel getSpread() {
        return mSpread;
    }

    public boolean isInteractive() {
        return mInteractive;
    }

    public ZoomView getZoomView() {
        return mZoomView;
    }

    public List<TilingImageView> getPageViews() {
        return mPageViews;
    }

    public void setZoomViewListener(ZoomView.ZoomViewListener zoomViewListener) {
        mZoomViewListener = zoomViewListener;
    }

    public void setForceOnePageLayout(boolean forceOnePageLayout) {
        // Relayout only on a real change, since layoutSpread throws away all views and queued
        // renders.
        if (mForceOnePageLayout != forceOnePageLayout) {
            mForceOnePageLayout = forceOnePageLayout;
            layoutSpread();
        }
    }

    public void set(SpreadViewModel spread, Orientation orientation, boolean interactive) {
        mSpread = spread;
        mOrientation = orientation;
        mInteractive = interactive;
        // Zooming needs an interactive view and an issue whose maximum zoom factor is above 1.0; a
        // factor of exactly 1.0 turns it off.
        mZoomView.setZoomEnabled(interactive && spread != null && spread.getSpread().getIssue() != null
                && spread.getSpread().getIssue().getMaximumZoomFactor() > 1.0f);
        layoutSpread();
    }

    /**
     * Clearing mSpread makes later layoutSpread and updateTiles calls return before touching
     * pages.
     */
    public void recycle() {
        cancelOperations(mOperations);
        cancelOperations(mTileOperations);
        removeZoomContent();
        mPageViews.clear();
        mSpread = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            // Posted so the relayout runs after the current layout pass, when getWidth and
            // getHeight give the new size.
            post(this::layoutSpread);
        }
    }

    private static void cancelOperations(List<Operation> operations) {
        for (Operation operation : operations) {
            operation.cancel();
        }
        // Clearing the list means no operation is cancelled twice or kept after it is cancelled.
        operations.clear();
    }

    private void removeZoomContent() {
        // WebViews are gathered before removeAllViews, while they can still be found among the
        // children, and destroyed only after they are removed.
        List<WebView> webViews = new ArrayList<>();
        for (int i = 0; i < mZoomView.getChildCount(); i++) {
            if (mZoomView.getChildAt(i) instanceof WebView) {
                webViews.add((WebView) mZoomView.getChildAt(i));
            }
        }
        mZoomView.removeAllViews();
        for (WebView webView : webViews) {
            webView.destroy();
        }
    }

    private Orientation pageOrientationFor(Spread spread, Page page) {
        // A spread's forced page orientation wins over the view's; if the page lacks that
        // orientation the other one is used, e.g. a landscape view of a portrait-only page renders
        // the portrait version.
        Orientation orientation = spread.hasForcedPageOrientation() ? spread.getForcedPageOrientation() : mOrientation;
        if (!page.hasPageOrientationForOrientation(orientation)) {
            orientation = orientation.getOtherOrientation();
        }
        return orientation;
    }

    /**
     * One-page layout centres a single page; the spread layout puts it beside the spread's middle.
     */
    private Rect frameFor(Spread spread, Page page, Size size) {
        // One-page layout needs both the force flag and a spread of exactly one page; a two-page
        // spread keeps the spread layout even when forced.
        boolean single = spread.getPageCount() == 1;
        return spread.frameForPage(page, size, mOrientation, true, mForceOnePageLayout && single, true, false);
    }

    private void layoutSpread() {
        cancelOperations(mOperations);
        cancelOperations(mTileOperations);
        removeZoomContent();
        mZoomView.resetZoom();
        mPageViews.clear();
        // The teardown above always runs, so a missing spread, invalid orientation or zero size
        // leaves the zoom view empty.
        if (mSpread == null || !mOrientation.isValid() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Spread spread = mSpread.getSpread();
        Size size = new Size(getWidth(), getHeight());
        ImageRenderQueue renderQueue = Maggio.getInstance().getImageRenderQueue();
        // Without an issue the zoom view keeps its earlier maximum scale.
        if (spread.getIssue() != null) {
            mZoomView.setMaxScale(spread.getIssue().getMaximumZoomFactor());
        }

        for (PageViewModel pageViewModel : mSpread.getPages()) {
            Page page = pageViewModel.getPage();
            TilingImageView imageView = new TilingImageView(mActivity);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setTag(pageViewModel);
            mPageViews.add(imageView);

            // A slot ad page shows the ad's placeholder image over the whole zoom view, with no
            // render queued and no HTML overlays.
            if (pageViewModel.getSlotAdFlight() != null) {
                imageView.setImageBitmap(AdManager.getPlaceholderImage(pageViewModel.getSlotAdFlight(),
                        mOrientation == Orientation.PORTRAIT));
                mZoomView.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                continue;
            }

            Rect frame = frameFor(spread, page, size);
            addFramed(imageView, frame);
            PageOrientation pageOrientation = page.getPageOrientation(pageOrientationFor(spread, page));
            // Width and height are kept at least 1 so a zero-sized frame still asks for a valid
            // render size; the callback puts the rendered bitmap into this page's view.
            mOperations.add(renderQueue.renderPage(pageOrientation, Math.max(1, frame.width()), Math.max(1, frame.height()),
                    (renderedPage, orientation, region, bitmap) -> imageView.setImageBitmap(bitmap)));

            if (pageOrientation.getHtmlOverlays() != null) {
                for (HtmlOverlay overlay : pageOrientation.getHtmlOverlays()) {
                    WebView webView = new WebView(mActivity);
                    // Transparent background so the page image shows through the overlay.
                    webView.setBackgroundColor(0);
                    webView.loadUrl(pageViewModel.getIndexHtmlPathUrl(overlay));
                    addFramed(webView, frame);
                }
            }
        }
        if (mEnableCrosswords) {
            configureCrosswordsOverlays();
        }
        if (mInteractive) {
            // Indices in the issue of the pages shown, in spread order; only an interactive view
            // reports them to the rule engine.
            int[] visiblePages = new int[mSpread.getPages().size()];
            for (int i = 0; i < visiblePages.length; i++) {
                visiblePages[i] = mSpread.getPages().get(i).getPage().getIndexInIssue();
            }
            Maggio.getInstance().getRuleEngine().setVisiblePages(visiblePages);
        }
    }

    private void addFramed(View view, Rect frame) {
        // A frame of zero width or height still gets a 1-pixel view.
        LayoutParams params = new LayoutParams(Math.max(1, frame.width()), Math.max(1, frame.height()));
        params.leftMargin = frame.left;
        params.topMargin = frame.top;
        mZoomView.addView(view, params);
    }

    private void configureCrosswordsOverlays() {
        for (PageViewModel pageViewModel : mSpread.getPages()) {
            // One posted task per page, so overlays are added after the current layout work.
            post(() -> new CrosswordsOverlayFunction(this, pageViewModel).invoke());
        }
    }

    /**
     * Puts a crossword overlay over the page when its content data has crossword data. Tapping it
     * reports that filling the crossword started.
     */
    public void _lambda$configureCrosswordsOverlays$0$SpreadView(PageViewModel pageViewModel) {
        // By the time the posted task runs, the view may have been recycled or given another
        // spread, so pages no longer shown are skipped.
        if (mSpread == null || !mSpread.getPages().contains(pageViewModel)) {
            return;
        }
        Page page = pageViewModel.getPage();
        Orientation orientation = pageOrientationFor(mSpread.getSpread(), page);
        PageOrientation pageOrientation = page.getPageOrientation(orientation);
        if (pageOrientation.getPageFileReference() == null
                || pageOrientation.getPageFileReference().getContentDataPath() == null) {
            return;
        }
        // The content data path is resolved against the issue's base path, like the page image.
        ContentData contentData = new ContentDataLoader().loadContentData(
                new File(page.getIssue().getIssueBasePath(), pageOrientation.getPageFileReference().getContentDataPath()));
        if (contentData == null || contentData.getCrosswords() == null || !contentData.getCrosswords().hasCrosswords()) {
            return;
        }
        View overlay = new View(mActivity);
        overlay.setContentDescription("crossword");
        overlay.setOnClickListener(v -> {
            Maggio.IssuePresentationInfo info = Maggio.getInstance().getPresentationInfo(mPresentationIdentifier);
            if (info != null) {
                // Reports the page's index, title, kicker, analytics ID and "portrait" or
                // "landscape", only when presentation info exists for this view's identifier.
                info.getAnalyticsListener().onDidStartFillingCrossword(null, pageViewModel.getIndexInIssue(),
                        pageViewModel.getTitle(), pageViewModel.getKicker(), pageViewModel.getAnalyticsID(),
                        orientation == Orientation.PORTRAIT ? "portrait" : "landscape");
            }
        });
        // The overlay gets the page's frame computed for the current view size, so it covers the
        // page image.
        addFramed(overlay, frameFor(mSpread.getSpread(), page, new Size(getWidth(), getHeight())));
    }

    /**
     * Draws the visible part of each page again at the zoomed resolution, as tiles of an 8x8 grid.
     */
    private void updateTiles() {
        // Earlier tile renders are cancelled even when there is no spread, so none outlive a zoom
        // change.
        cancelOperations(mTileOperations);
        float scale = mZoomView.getZoomScale();
        if (mSpread == null) {
            return;
        }
        // Maps this view's bounds into unzoomed content coordinates; e.g. width 1000, scale 2 and
        // translation -500 give left 250 and right ceil(1500 / 2) = 750.
        Rect visibleContent = new Rect(
                (int) (-mZoomView.getTranslationX() / scale), (int) (-mZoomView.getTranslationY() / scale),
                (int) Math.ceil((getWidth() - mZoomView.getTranslationX()) / scale),
                (int) Math.ceil((getHeight() - mZoomView.getTranslationY()) / scale));
        ImageRenderQueue renderQueue = Maggio.getInstance().getImageRenderQueue();
        for (TilingImageView imageView : mPageViews) {
            PageViewModel pageViewModel = (PageViewModel) imageView.getTag();
            // Every view drops its old tiles before it is decided whether new ones are needed.
            imageView.clearTiles(true);
            // At the fitted scale the page render is enough, and ad pages are never tiled.
            if (scale <= 1.0f || pageViewModel.isAdPage()) {
                imageView.setTilesEnabled(false);
                continue;
            }
            int left = imageView.getLeft();
            int top = imageView.getTop();
            Rect visible = new Rect(visibleContent);
            if (!visible.intersect(left, top, left + imageView.getWidth(), top + imageView.getHeight())) {
                continue;
            }
            // Shifts the visible area into the page view's own coordinates, which setVisibleRect
            // expects.
            visible.offset(-left, -top);
            imageView.setVisibleRect(visible.left, visible.top, visible.right, visible.bottom);

            // Pixel size of the whole page at this zoom; e.g. a 400x600 view at scale 2.5 gives
            // 1000x1500.
            int fullWidth = Math.round(imageView.getWidth() * scale);
            int fullHeight = Math.round(imageView.getHeight() * scale);
            imageView.setFullSize(fullWidth, fullHeight);
            imageView.setTilesEnabled(true);
            Page page = pageViewModel.getPage();
            PageOrientation pageOrientation = page.getPageOrientation(pageOrientationFor(mSpread.getSpread(), page));
            int divider = MaggioGlobals.TILE_SIZE_DIVIDER;
            // Rounded up so the tiles cover the whole page; with a divider of 8, 1500 / 8 = 187.5
            // gives 188, and the last row is cut to end at 1500 by the min below.
            int tileWidth = (int) Math.ceil(fullWidth / (double) divider);
            int tileHeight = (int) Math.ceil(fullHeight / (double) divider);
            Rect visibleFull = new Rect((int) (visible.left * scale), (int) (visible.top * scale),
                    (int) Math.ceil(visible.right * scale), (int) Math.ceil(visible.bottom * scale));
            for (int row = 0; row < divider; row++) {
                for (int column = 0; column < divider; column++) {
                    Rect tile = new Rect(column * tileWidth, row * tileHeight,
                            Math.min(fullWidth, (column + 1) * tileWidth), Math.min(fullHeight, (row + 1) * tileHeight));
                    // Rounding up can push the last tiles past the page; e.g. width 10 with a
                    // divider of 8 gives tiles 2 wide, so columns 5 to 7 start at 10 or more and
                    // are empty; tiles outside the visible area are not rendered either.
                    if (tile.isEmpty() || !Rect.intersects(tile, visibleFull)) {
                        continue;
                    }
                    // The callback adds the tile at its region and redraws the view.
                    mTileOperations.add(renderQueue.renderTile(pageOrientation, fullWidth, fullHeight, tile,
                            (renderedPage, orientation, region, bitmap) -> {
                                imageView.addTile(region, bitmap);
                                imageView.invalidate();
                            }));
                }
            }
        }
    }
}
