/*
 * Holds the screen sizes in both orientations and the device DPI. At construction it computes,
 * from the portrait screen size and a memory limit, a cap on how far a zoomed page may be
 * rendered. The two public zoom methods combine that fixed memory cap with a view-based limit
 * derived from page sizes and the DPI.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.model.Size;

public class DisplayEnvironment {
    private final Size mScreenPortraitSize;
    private final Size mScreenLandscapeSize;
    private final float mDeviceDpi;

    private final float mMaxZoomedRenderScaleFactor;

    /*
     * Static methods
     */

    private static int calculateImageByteSize(final Size pageSize, final float scaleFactor) {
        // Example: a 768 by 1024 page at scale 1 gives 1,572,864 bytes.
        float width = pageSize.width * scaleFactor;
        float height = pageSize.height * scaleFactor;

        // Two bytes per pixel
        return (int) (width * height * 2);
    }

    private static float calculateMaxZoomedRenderScaleFactor(final Size pageSize, final long maxMemory) {
        final float maxFractionPerOperation = 0.66666667f;
        final long memoryCapPerOperation = (long) (maxMemory * maxFractionPerOperation);
        // The zoomed image is i squared times the original, so the estimate is original times (4 +
        // 2i²). The last fitting factor is returned, or 1 if even 2 is too big. Example: 1,572,864
        // bytes and 64 MiB give a cap of about 44.7 million; i=3 needs 34.6 million and i=4 needs
        // 56.6 million, so 3 is returned.
        for (int i = 2; i <= 8; i++) {
            int originalWidth = calculateImageByteSize(pageSize, 1.0f);
            int zoomedWidth = calculateImageByteSize(pageSize, 1.0f * i);
            int byteSize = originalWidth * 4 + zoomedWidth * 2;
            if (byteSize > memoryCapPerOperation) {
                return i - 1;
            }
        }

        return 8.0f;
    }

    /*
     * Methods
     */

    public DisplayEnvironment(final int screenPortraitWidth, final int screenPortraitHeight, final int screenLandscapeWidth, final int screenLandscapeHeight, final long maxMemory, final float deviceDpi) {
        mScreenPortraitSize = new Size(screenPortraitWidth, screenPortraitHeight);
        mScreenLandscapeSize = new Size(screenLandscapeWidth, screenLandscapeHeight);
        mDeviceDpi = deviceDpi;

        mMaxZoomedRenderScaleFactor = calculateMaxZoomedRenderScaleFactor(mScreenPortraitSize, maxMemory);
        Log.debug("Max zoomed render scale factor: " + mMaxZoomedRenderScaleFactor + ", based on max memory: " + maxMemory / 1024 / 1024);
    }

    public float getMaxZoomedRenderScaleFactor(final float customMaximumZoomFactor, final Size originalPageSize, final Size pageSize, final float fallbackMaximumZoomFactor) {
        float maxZoomedViewScaleFactor = this.getMaxZoomedViewScaleFactor(customMaximumZoomFactor, originalPageSize, pageSize, fallbackMaximumZoomFactor);
        // The smaller of the memory cap and the view limit wins.
        return Math.min(mMaxZoomedRenderScaleFactor, maxZoomedViewScaleFactor);
    }

    public float getMaxZoomedViewScaleFactor(final float customMaximumZoomFactor, final Size originalPageSize, final Size pageSize, final float fallbackMaximumZoomFactor) {
        if (originalPageSize != null) {
            // Example: an original width of 720 gives 720/72 = 10, and a page width of 320 at 160
            // DPI gives 2, so the ratio is 5. A custom factor of 2 then makes it 10.
            float maxZoomedViewScaleFactor = originalPageSize.width / 72 / (pageSize.width / mDeviceDpi);
            maxZoomedViewScaleFactor *= customMaximumZoomFactor > 0 ? customMaximumZoomFactor : 1.0f;
            return maxZoomedViewScaleFactor;
        }
        // Without an original size, a positive custom factor is used as is; otherwise the fallback
        // is used.
        return customMaximumZoomFactor > 0 ? customMaximumZoomFactor : fallbackMaximumZoomFactor;
    }

    public Size getScreenLandscapeSize() {
        return mScreenLandscapeSize;
    }

    public Size getScreenPortraitSize() {
        return mScreenPortraitSize;
    }
}
