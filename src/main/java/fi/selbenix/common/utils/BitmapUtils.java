/*
 * Decodes an image file to a bitmap that is downscaled by a power-of-two sample size chosen for a
 * target size. A bounds-only decode reads the image dimensions, `calculateInSampleSize` turns them
 * into a factor, and a full decode follows. Each out-of-memory failure doubles the factor and
 * retries.
 */
package fi.selbenix.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fi.selbenix.common.Log;

import java.io.File;

public class BitmapUtils {

	/**
	 * Doubles the factor while both halved dimensions, divided by it, still reach the request, so
	 * the result never shrinks below the target. For example, 4000x3000 with a 1000x1000 request
	 * gives halves of 2000x1500: factor 1 passes and becomes 2, then 750 < 1000 stops it, so 2 is
	 * returned. An image already within the request gets 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

    /**
     * Decode in the best sample size(power of 2) for the given target sizes.
     *
     * @param pathName   image file
     * @param reqWidth   target width
     * @param reqHeight  target height
     * @return           decoded bitmap
     */
    public static Bitmap decodeSampledBitmapFromFile(File pathName, int reqWidth, int reqHeight) {
        String pathname = pathName.getAbsolutePath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills in `outWidth` and `outHeight`, which `calculateInSampleSize`
        // reads; it allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathname, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        Bitmap bmp = null;
        boolean ok = false;
        // The loop ends only when a decode finishes without an OutOfMemoryError; each failure
        // halves the decoded size again by doubling `inSampleSize`.
        while (!ok) {
            options.inJustDecodeBounds = false;
            try {
                bmp = BitmapFactory.decodeFile(pathName.getAbsolutePath(), options);
                ok = true;
            } catch (OutOfMemoryError ex) {
                Log.error("Out of memory while loading image! Trying again with a bigger sample size.");
                System.gc();
                options.inSampleSize *= 2;
            }
        }
        return bmp;
    }
}
