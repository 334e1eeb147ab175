/*
 * Renders and saves the JPEG thumbnails for one page orientation. The constructor marks the work
 * as required unless the page is an ad, and it picks the image source. For MDF references the
 * source is native rendering from store paths through ImageRenderQueue. Otherwise it is a bitmap
 * provider: the ad provider for loaded ad pages and the page provider for everything else.
 * doOperation delegates to processThumbnails. That method scales each thumbnail, writes it
 * atomically, and then flags the orientation so later runs skip it. Its result reaches the
 * listener through Operation.run.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

import androidx.core.util.AtomicFile;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.bitmaps.AdPageBitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.BitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.PageBitmapProvider;
import fi.selbenix.maggio.reader.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PageOrientationProcessOperation extends Operation {

    private final PageOrientation mPageOrientation;
    private final BitmapProvider mBitmapProvider;

    public PageOrientationProcessOperation(final PageOrientation pageOrientation) {
        // Ad pages are created as not required, so isRequired() returns false for them.
        this(pageOrientation, !pageOrientation.getPage().isAdPage());
    }

    private PageOrientationProcessOperation(final PageOrientation pageOrientation, final boolean pageOrientationRequired) {
        super(pageOrientationRequired);
        mPageOrientation = pageOrientation;
        // MDF pages need no provider, so the field stays null; processThumbnails repeats this same
        // type check, so the null provider is never used.
        if (pageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.MDF) {
            mBitmapProvider = null;
        } else {
            // An ad page whose ad has not loaded falls back to the ordinary page provider.
            if (pageOrientation.getPage().isAdPage() && pageOrientation.getPage().isAdLoaded()) {
                mBitmapProvider = new AdPageBitmapProvider(pageOrientation);
            } else {
                mBitmapProvider = new PageBitmapProvider(pageOrientation);
            }
        }
    }

    private Operation.OperationResults processThumbnails(final PageOrientation pageOrientation, final File issueBasePath) {
        // Once the flag is set, further runs write nothing and still return success.
        if (!pageOrientation.areThumbnailsProcessed()) {
            for (final Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                final Bitmap bitmap;
                if (mPageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.MDF) {
                    final Size scaledSize = thumbnail.getSize();
                    final PageFileReference pageFileReference = mPageOrientation.getPageFileReference();
                    final File issueDir = mPageOrientation.getPage().getIssue().getIssueBasePath();
                    // Paths are resolved against the issue directory. When the issue has no common
                    // bitmap store path, the issue directory itself is passed in its place.
                    bitmap = ImageRenderQueue.drawBitmapScaled(
                            new File(issueDir, pageFileReference.getMdfPath()).getAbsolutePath(),
                            new File(issueDir, pageFileReference.getBitmapStorePath()).getAbsolutePath(),
                            new File(issueDir, pageFileReference.getTextStorePath()).getAbsolutePath(),
                            mPageOrientation.getPage().getIssue().getCommonBitmapStorePath() != null ?
                                    new File(issueDir, mPageOrientation.getPage().getIssue().getCommonBitmapStorePath()).getAbsolutePath() :
                                        issueDir.getAbsolutePath(),
                            (int)scaledSize.width,
                            (int)scaledSize.height);
                } else {
                    // getBitmap() is called again for every thumbnail in the loop, not once per
                    // operation.
                    final Bitmap decodedBitmap = mBitmapProvider.getBitmap();
                    if (decodedBitmap == null) {
                        // Returning here stops the loop and leaves the processed flag false, so
                        // thumbnails already written are produced again on the next run.
                        return new Operation.OperationResults(new Exception("decoding image returned null"));
                    }

                    final Size originalSize = thumbnail.getSize();
                    // The provider works out the target size from the decoded bitmap and the size
                    // the thumbnail declares.
                    final Size scaledSize = mBitmapProvider.getScaledSize(decodedBitmap, originalSize);

                    bitmap = ImageRenderQueue.drawBitmapScaled(decodedBitmap, (int) scaledSize.width, (int) scaledSize.height, false);
                }
                // Thumbnail paths are relative to the issue's base directory.
                final File thumbnailFile = new File(issueBasePath, thumbnail.getFileReference().getFilePath());
                if (thumbnailFile.exists()) {
                    thumbnailFile.delete();
                }
                // AtomicFile writes to a separate file and swaps it in at finishWrite, so readers
                // never see a half-written JPEG.
                final AtomicFile atomicTargetFile = new AtomicFile(thumbnailFile);
                FileOutputStream outputStream = null;
                try {
                    outputStream = atomicTargetFile.startWrite();
                    // JPEG at quality 90 keeps the thumbnail files small.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    atomicTargetFile.finishWrite(outputStream);
                } catch (final IOException e) {
                    Log.error(e);
                    // On an I/O failure the unfinished write goes to IOUtils.failSilently, and the
                    // error is returned without the flag being set.
                    IOUtils.failSilently(atomicTargetFile, outputStream);
                    return new Operation.OperationResults(new Exception(e));
                }
            }
            // Set only after every thumbnail has been written, so a partial failure never marks
            // the orientation as done.
            pageOrientation.setThumbnailsProcessed(true);
        }
        // A bare Object signals success; the listener receives no thumbnail data.
        return new Operation.OperationResults(new Object());
    }

    @Override
    public OperationResults doOperation() {
        final Issue issue = mPageOrientation.getPage().getIssue();

        final File issueBasePath = issue.getIssueBasePath();
        final OperationResults thumbnailsResult = processThumbnails(mPageOrientation, issueBasePath);

        return thumbnailsResult;
    }

    @Override
    public int getIntraPagePriority() {
        // Every orientation-processing operation reports the same priority, 0.
        return 0;
    }

    @Override
    public Issue getIssue() {
        return getPage().getIssue();
    }

    @Override
    public String getIssueID() {
        return getIssue().getID();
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

    @Override
    public String toString() {
        final StringBuffer stringBuffer = new StringBuffer(super.toString());
        // Inserting at length minus 2 places the text before the base class's closing " }", giving
        // output that ends in "isCancelled=false, pageFile='...' }".
        stringBuffer.insert(stringBuffer.length() - 2, ", pageFile='" + mPageOrientation.getPageFileReference().getFilePath() + "'");
        return stringBuffer.toString();
    }
}
