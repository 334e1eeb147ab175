package fi.selbenix.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.File;

/**
 * An ad package may carry placeholder images, shown while the ad itself is not yet running.
 */
public class PlaceholderImages {
    private static final String PORTRAIT = "placeholder-portrait.png";
    private static final String LANDSCAPE = "placeholder-landscape.png";

    /**
     * Null when the package has no placeholder for that orientation.
     */
    public static Bitmap getPlaceholderImage(String adIdentifier, File containerDir, boolean usePortraitPlaceholder) {
        File file = new File(new File(containerDir, adIdentifier), usePortraitPlaceholder ? PORTRAIT : LANDSCAPE);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * The largest rect of the image's aspect ratio that fits the target, centred in it.
     */
    public static Rect getRectForDrawingPlaceholderImage(Bitmap placeholderImage, Rect landscapeTargetRectangle) {
        Rect target = landscapeTargetRectangle;
        if (placeholderImage == null || placeholderImage.getWidth() <= 0 || placeholderImage.getHeight() <= 0) {
            return new Rect(target);
        }
        double scale = Math.min((double) target.width() / placeholderImage.getWidth(),
                (double) target.height() / placeholderImage.getHeight());
        int width = (int) Math.round(placeholderImage.getWidth() * scale);
        int height = (int) Math.round(placeholderImage.getHeight() * scale);
        int left = target.left + (target.width() - width) / 2;
        int top = target.top + (target.height() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }
}
