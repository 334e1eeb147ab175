/*
 * Builds and converts packed 32-bit colour integers: from a six-digit RGB hex string, from 0–1
 * channel values, and by swapping the red and blue bytes.
 */
package fi.selbenix.common.utils;

import android.graphics.Color;

import fi.selbenix.common.Log;

public class ColorUtils {

    /**
     * Returns an opaque colour from the parsed RGB value. Input that is not exactly six
     * characters, or that fails hex parsing, gives `Color.TRANSPARENT` and a warning.
     */
    public static int colorFromRGBHexString(String hex) {
        if (hex.length() != 6) {
            Log.warn("Hex string is not 6 characters.");
            return Color.TRANSPARENT;
        }

        int rgb;
        try {
            rgb = Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            Log.warn(e);
            return Color.TRANSPARENT;
        }

        return 0xff000000 | rgb;
    }

    // ARGB -> ABGR
    public static int argb2abgr(int argb) {
        // Alpha and green stay in place while red and blue swap bytes, e.g. 0x80112233 becomes
        // 0x80332211.
        return (argb & 0xff000000) |
                (argb & 0x000000ff) << 16 |
                (argb & 0x00ff0000) >> 16 |
                (argb & 0x0000ff00);
    }

    /**
     * Each channel is scaled by 255 and truncated, so inputs are expected in 0–1. Values outside
     * that range spill into the neighbouring bytes.
     */
    public static int colorFromRGBA(double r, double g, double b, double a) {
        int color = 0;
        color |= (int) (r * 255) << 16;
        color |= (int) (g * 255) << 8;
        color |= (int) (b * 255);
        color |= (int) (a * 255) << 24;
        return color;
    }

    public static int colorFromWhite(double white, double alpha) {
        int color = 0;
        // Multiplying by 0x010101 copies one byte into the red, green and blue channels, e.g.
        // white 0.5 gives 127 and so 0x7F7F7F.
        color |= (int) (white * 255) * 0x010101;
        color |= (int) (alpha * 255) << 24;
        return color;
    }

}
