package fi.selbenix.maggio.reader.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;

/**
 * The real screen size in pixels, given for both orientations: portrait is the narrower side
 * across, landscape the wider one.
 */
public class DisplayResolution {
    public final int portraitScreenWidth;
    public final int portraitScreenHeight;
    public final int landscapeScreenWidth;
    public final int landscapeScreenHeight;

    public DisplayResolution(Display display, Context context) {
        Point size = new Point();
        display.getRealSize(size);
        int shortSide = Math.min(size.x, size.y);
        int longSide = Math.max(size.x, size.y);
        portraitScreenWidth = shortSide;
        portraitScreenHeight = longSide;
        landscapeScreenWidth = longSide;
        landscapeScreenHeight = shortSide;
    }
}
