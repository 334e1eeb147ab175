/*
 * Holds a bitmap split into tiles, with the full width, height and divider, and reports the tiles'
 * combined memory size.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

import fi.selbenix.maggio.reader.cache.ImageCache;

public class TiledBitmap {
    public final Bitmap[] bitmaps;
    public final int divider;
    public final int height;
    public final int width;

    public TiledBitmap(Bitmap[] bitmaps, int width, int height, int divider) {
        this.bitmaps = bitmaps;
        this.width = width;
        this.height = height;
        this.divider = divider;
    }

    public int sizeOf() {
        int size = 0;
        for (Bitmap b : this.bitmaps) {
            size += ImageCache.getBitmapSize(b);
        }
        // Sums each tile's size through ImageCache; a total of zero, as from an empty array, is
        // reported as 1.
        return size == 0 ? 1 : size;
    }
}
