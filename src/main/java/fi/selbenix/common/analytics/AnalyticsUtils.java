/*
 * Turns a display's real size into an Orientation and maps an Orientation to the label stored in
 * analytics attributes.
 */
package fi.selbenix.common.analytics;

import android.graphics.Point;
import android.view.Display;

import fi.selbenix.common.Orientation;

/**
 * Values written into analytics attributes.
 */
public final class AnalyticsUtils {

    private AnalyticsUtils() {
    }

    /**
     * Landscape when the display is wider than tall, else portrait.
     */
    public static Orientation getOrientationFromResolution(Display display) {
        if (display == null) {
            return Orientation.INVALID;
        }
        Point size = new Point();
        display.getRealSize(size);
        // A square display, where x equals y, counts as portrait.
        return size.x > size.y ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
    }

    public static String getAnalyticsOrientation(Orientation orientation) {
        switch (orientation) {
            case PORTRAIT:
                return "Portrait";
            case LANDSCAPE:
                return "Landscape";
            default:
                // INVALID and any other constant map to "Unknown"; a null orientation throws from
                // the switch instead.
                return "Unknown";
        }
    }
}
