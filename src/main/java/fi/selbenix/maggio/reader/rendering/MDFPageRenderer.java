/*
 * Renders a page into Android bitmaps by calling a native library, which is loaded when the class
 * is initialized. The public Java overloads allocate RGB_565 bitmaps of the requested size and
 * pass them, with the store paths, to the native methods that fill them in place. On success they
 * return the bitmaps; when the native call reports failure they return null. The tiled variant
 * splits the page into an 8 by 8 grid of equally sized tiles.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

public class MDFPageRenderer {

    public static native boolean renderPage(final Bitmap bitmapContainer, final String mdfStorePath, final String textBitmapStorePath, final String textStorePath, final String commonElementStorePath, final int destWidth, final int destHeight, final int bitmapFormat);

    public static native boolean renderTiledPage(final Bitmap[] bitmapContainers, final String mdfStorePath, final String textBitmapStorePath, final String textStorePath, final String commonElementStorePath, final int destWidth, final int destHeight, final int bitmapFormat, final int tileCount);

    static {
        // Runs once, on first use of the class, so the native methods are bound before any call to
        // them.
        System.loadLibrary("maggio_native");
    }

    public static Bitmap renderPage(final String mdfStorePath, final String textBitmapStorePath, final String textStorePath, final String commonElementStorePath, final int destWidth, final int destHeight) {
        final Bitmap.Config bitmapFormat = Bitmap.Config.RGB_565;
        final Bitmap bitmapContainer = Bitmap.createBitmap(destWidth, destHeight, bitmapFormat);
        // The format goes to native code as its enum position, so the native side must read the
        // same Bitmap.Config ordering.
        if (!renderPage(bitmapContainer, mdfStorePath, textBitmapStorePath, textStorePath, commonElementStorePath, destWidth, destHeight, bitmapFormat.ordinal())) {
            return null;
        }
        return bitmapContainer;
    }

    public static Bitmap[] renderTiledPage(final String mdfStorePath, final String textBitmapStorePath, final String textStorePath, final String commonElementStorePath, final int destWidth, final int destHeight) {
        final Bitmap.Config bitmapFormat = Bitmap.Config.RGB_565;
        final int tileCount = 8;
        // The array holds one bitmap per grid cell, 64 in total, and the native call receives
        // tileCount so it can lay them out as an 8 by 8 grid.
        final Bitmap[] bitmapContainers = new Bitmap[tileCount * tileCount];
        for (int tile = 0; tile < tileCount * tileCount; tile++) {
            // Integer division sizes each tile, so a width of 1001 gives 125-pixel tiles that
            // cover only 1000 pixels and drop the remainder.
            bitmapContainers[tile] = Bitmap.createBitmap(destWidth / tileCount, destHeight / tileCount, bitmapFormat);
        }
        final boolean success = renderTiledPage(bitmapContainers, mdfStorePath, textBitmapStorePath, textStorePath, commonElementStorePath, destWidth, destHeight, bitmapFormat.ordinal(), tileCount);
        if (!success) {
            return null;
        }
        return bitmapContainers;
    }

}
