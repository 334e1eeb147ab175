/*
 * Supplies the image of an ad page orientation by asking AdManager for the placeholder image of
 * the page's ad, looked up under the issue's ads container path.
 */
package fi.selbenix.maggio.reader.rendering.bitmaps;

import android.graphics.Bitmap;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;

/**
 * The image of an ad page is the loaded ad's placeholder image for the orientation.
 */
public class AdPageBitmapProvider extends BitmapProvider {
    private final PageOrientation mPageOrientation;

    public AdPageBitmapProvider(PageOrientation pageOrientation) {
        mPageOrientation = pageOrientation;
    }

    @Override
    public Bitmap getBitmap() {
        Page page = mPageOrientation.getPage();
        // Only PORTRAIT asks for the portrait image; any other orientation asks for the
        // non-portrait one.
        return AdManager.getPlaceholderImage(page.getAdID(), page.getIssue().getAdsContainerPath(),
                mPageOrientation.getOrientation() == Orientation.PORTRAIT);
    }
}
