package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;

import fi.selbenix.maggio.reader.model.Size;

/**
 * Decodes the full image of one page orientation.
 */
public abstract class BitmapProvider {
    /**
     * @return the decoded image, or null when it can't be read.
     */
    public abstract Bitmap getBitmap();

    /**
     * The size to draw the decoded image at inside the given box, keeping its aspect ratio.
     */
    public Size getScaledSize(Bitmap decodedBitmap, Size boundingSize) {
        return new Size(decodedBitmap.getWidth(), decodedBitmap.getHeight()).scaleToFitInSize(boundingSize);
    }
}
