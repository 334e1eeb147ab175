/*
 * Weighs each cached page image in bytes, so that plain bitmaps and tiled bitmaps share the byte
 * budget given to the constructor.
 */
package fi.selbenix.maggio.reader.cache;

import android.graphics.Bitmap;

import fi.selbenix.maggio.reader.rendering.TiledBitmap;

/**
 * A cache of decoded page images (Bitmap or TiledBitmap), weighed in bytes.
 */
public class ImageCache extends ReferenceCountCache<Object> {
    public ImageCache(int maxBytes) {
        super(maxBytes);
    }

    public static int getBitmapSize(Bitmap bitmap) {
        // A recycled bitmap no longer holds pixels, so it weighs 0 here.
        return (bitmap == null || bitmap.isRecycled()) ? 0 : bitmap.getAllocationByteCount();
    }

    @Override
    public int sizeOf(String key, ReferenceCount<Object> value) {
        Object image = value.get();
        if (image instanceof TiledBitmap) {
            return ((TiledBitmap) image).sizeOf();
        }
        if (image instanceof Bitmap) {
            // The weight is never below 1, so every entry counts toward the budget. A 1000 by 1000
            // ARGB_8888 bitmap typically weighs 4,000,000.
            return Math.max(1, getBitmapSize((Bitmap) image));
        }
        return 1;
    }
}
