/*
 * Turns render requests into RenderOperations that a RuleEngine runs, and hands each finished
 * bitmap to a listener on the main thread. doOperation picks one of four paths in a fixed order.
 * An MDF file reference goes through the native renderer, an ad page through AdPageBitmapProvider,
 * a whole plain page through PageBitmapProvider. A tile of a plain page is region-decoded from its
 * file. Every path yields a bitmap of the requested size, either the whole page or the region, or
 * a failed result when nothing decoded.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.rendering.bitmaps.AdPageBitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.BitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.PageBitmapProvider;

import java.io.File;

/**
 * Renders page images for the views: a whole page at a given size, or one tile (a region of the
 * page at a zoomed size). The work runs as RuleEngine operations, so it is ordered by the
 * distance from the visible pages; results are delivered on the main thread.
 */
public class ImageRenderQueue {

    /**
     * region is null for whole-page renders and the tile's region otherwise.
     */
    public interface RenderListener {
        void onRendered(Page page, Orientation orientation, Rect region, Bitmap bitmap);
    }

    private final RuleEngine mRuleEngine;
    /**
     * Bound to the main looper, so posted callbacks run on the main thread whatever thread
     * finishes the operation.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public ImageRenderQueue(RuleEngine ruleEngine) {
        mRuleEngine = ruleEngine;
    }

    public static Bitmap drawBitmapScaled(Bitmap source, int width, int height, boolean recycleSource) {
        // createScaledBitmap throws for a zero width or height, so both are raised to at least 1.
        // It may also return the source itself, which is why the source is recycled only when a
        // new bitmap came back.
        Bitmap scaled = Bitmap.createScaledBitmap(source, Math.max(1, width), Math.max(1, height), true);
        if (recycleSource && scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    public static Bitmap drawBitmapScaled(String mdfPath, String bitmapStorePath, String textStorePath,
                                          String commonBitmapStorePath, int width, int height) {
        // Passes the absolute paths and target size straight to MDFPageRenderer; a null return
        // becomes a failed result in doOperation.
        return MDFPageRenderer.renderPage(mdfPath, bitmapStorePath, textStorePath, commonBitmapStorePath, width, height);
    }

    /**
     * Renders the whole page at width x height.
     */
    public Operation renderPage(PageOrientation pageOrientation, int width, int height, RenderListener listener) {
        // No region, and intra-page priority 0.
        return add(new RenderOperation(pageOrientation, width, height, null, 0), listener);
    }

    /**
     * Renders the region (in the coordinates of a page drawn at fullWidth x fullHeight) as one
     * tile. Tiles come after the whole pages of the same page.
     */
    public Operation renderTile(PageOrientation pageOrientation, int fullWidth, int fullHeight, Rect region,
                                RenderListener listener) {
        // fullWidth x fullHeight is the zoomed page size the region is measured in; the tile
        // itself comes out region.width() x region.height().
        return add(new RenderOperation(pageOrientation, fullWidth, fullHeight, region, 1), listener);
    }

    private Operation add(final RenderOperation operation, final RenderListener listener) {
        operation.setListener(new Operation.Listener() {
            @Override
            public void operationDidFailWithError(Operation op, Exception error) {
            }

            @Override
            public void operationDidFinish(Operation op, Object result) {
                // Cancellation is checked again on the main thread, because the operation can be
                // cancelled after it finished but before the posted runnable runs; a cancelled
                // result is not delivered.
                mMainThreadHandler.post(() -> {
                    if (!op.isCancelled()) {
                        // The region comes from the captured RenderOperation, so whole pages
                        // report null.
                        listener.onRendered(op.getPage(), op.getOrientation(), operation.mRegion, (Bitmap) result);
                    }
                });
            }
        });
        mRuleEngine.addOperation(operation);
        return operation;
    }

    static class RenderOperation extends Operation {
        private final PageOrientation mPageOrientation;
        private final int mWidth;
        private final int mHeight;
        private final Rect mRegion;
        private final int mIntraPagePriority;

        RenderOperation(PageOrientation pageOrientation, int width, int height, Rect region, int intraPagePriority) {
            super(true);
            mPageOrientation = pageOrientation;
            mWidth = width;
            mHeight = height;
            mRegion = region;
            mIntraPagePriority = intraPagePriority;
        }

        @Override
        public OperationResults doOperation() {
            Page page = mPageOrientation.getPage();
            Bitmap bitmap;
            // An MDF file reference is checked first, so it wins even for ad pages.
            if (mPageOrientation.getPageFileReference() != null
                    && mPageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.MDF) {
                // Each store path is resolved against the issue base directory; without a common
                // bitmap store, the base directory itself is passed.
                File issueDir = page.getIssue().getIssueBasePath();
                PageFileReference reference = mPageOrientation.getPageFileReference();
                String common = page.getIssue().getCommonBitmapStorePath();
                bitmap = drawBitmapScaled(new File(issueDir, reference.getMdfPath()).getAbsolutePath(),
                        new File(issueDir, reference.getBitmapStorePath()).getAbsolutePath(),
                        new File(issueDir, reference.getTextStorePath()).getAbsolutePath(),
                        common != null ? new File(issueDir, common).getAbsolutePath() : issueDir.getAbsolutePath(),
                        mWidth, mHeight);
                // MDF and ad pages are rendered at the full size and then cropped. The region must
                // fit inside mWidth x mHeight, or createBitmap throws IllegalArgumentException.
                if (bitmap != null && mRegion != null) {
                    bitmap = Bitmap.createBitmap(bitmap, mRegion.left, mRegion.top, mRegion.width(), mRegion.height());
                }
            } else if (page.isAdPage()) {
                BitmapProvider provider = new AdPageBitmapProvider(mPageOrientation);
                Bitmap decoded = provider.getBitmap();
                bitmap = decoded == null ? null : drawBitmapScaled(decoded, mWidth, mHeight, true);
                if (bitmap != null && mRegion != null) {
                    bitmap = Bitmap.createBitmap(bitmap, mRegion.left, mRegion.top, mRegion.width(), mRegion.height());
                }
            } else if (mRegion == null) {
                Bitmap decoded = new PageBitmapProvider(mPageOrientation).getBitmap();
                bitmap = decoded == null ? null : drawBitmapScaled(decoded, mWidth, mHeight, true);
            } else {
                // Plain-image tiles skip the full-size scaling and decode only the needed part of
                // the file.
                bitmap = decodeTile(new PageBitmapProvider(mPageOrientation).getFile());
            }
            // A null bitmap from any branch becomes a failed result.
            if (bitmap == null) {
                return new OperationResults(new Exception("Rendering " + this + " returned null"));
            }
            return new OperationResults(bitmap);
        }

        /**
         * Decodes only the part of the image file under the region, at the zoomed scale.
         */
        private Bitmap decodeTile(File file) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            // With inJustDecodeBounds only the dimensions are read; zero or negative ones mean the
            // file could not be decoded.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            // The scale maps zoomed coordinates to file pixels: a 2000x3000 file shown at
            // 1000x1500 gives 2.0, so region (500,750,1000,1500) becomes (1000,1500,2000,3000).
            // Left and top are floored and right and bottom ceiled, so partial pixels stay
            // covered.
            float scaleX = (float) bounds.outWidth / mWidth;
            float scaleY = (float) bounds.outHeight / mHeight;
            Rect sourceRect = new Rect((int) (mRegion.left * scaleX), (int) (mRegion.top * scaleY),
                    (int) Math.ceil(mRegion.right * scaleX), (int) Math.ceil(mRegion.bottom * scaleY));
            // Clips to the image in case rounding or the region runs past its edges.
            sourceRect.intersect(0, 0, bounds.outWidth, bounds.outHeight);
            Bitmap decoded = null;
            // Any exception from creating or using the region decoder, like a null result, falls
            // through to decoding the whole file and cropping it.
            try {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(file.getAbsolutePath());
                decoded = decoder.decodeRegion(sourceRect, null);
                decoder.recycle();
            } catch (Exception e) {
                Log.warn("Region decoding failed, decoding the whole image: " + e);
            }
            if (decoded == null) {
                Bitmap whole = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (whole == null) {
                    return null;
                }
                Rect inWhole = new Rect(sourceRect);
                // Intersected again with the decoded bitmap's real size, and width and height held
                // at 1 or more so createBitmap never gets zero.
                inWhole.intersect(0, 0, whole.getWidth(), whole.getHeight());
                decoded = Bitmap.createBitmap(whole, inWhole.left, inWhole.top,
                        Math.max(1, inWhole.width()), Math.max(1, inWhole.height()));
            }
            // Whichever decode path ran, the tile comes out region.width() x region.height().
            return drawBitmapScaled(decoded, mRegion.width(), mRegion.height(), true);
        }

        @Override
        public Issue getIssue() {
            // Needs setPage on the PageOrientation and setIssue on the page to have run, or this
            // throws NullPointerException.
            return getPage().getIssue();
        }

        @Override
        public String getIssueID() {
            return getIssue().getID();
        }

        @Override
        public int getIntraPagePriority() {
            return mIntraPagePriority;
        }

        @Override
        public Orientation getOrientation() {
            return mPageOrientation.getOrientation();
        }

        @Override
        public Page getPage() {
            return mPageOrientation.getPage();
        }

        @Override
        public int getPageIndex() {
            return getPage().getIndexInIssue();
        }
    }
}
