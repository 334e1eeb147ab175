/*
 * Compile-time switches and size limits for rendering, plus CANVAS, a static holder of bitmap and
 * texture limits and device info. Maggio's constructor supplies the device info; the bitmap limits
 * appear only after init is given a Canvas, and until then getMaxBitmapSize falls back to an EGL
 * query.
 */
package fi.selbenix.maggio.reader;

import android.graphics.Canvas;

import androidx.annotation.NonNull;

import fi.selbenix.maggio.reader.util.DisplayResolution;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public interface MaggioGlobals
{
    boolean DEBUG = false;
    boolean DEBUG_WRITE_PAGE_NUMBER_TO_BITMAP = false;
    boolean ENABLE_BITMAP_CACHING = true;
    boolean RECYCLE_BITMAPS = true;
    int MAX_RENDER_SIZE = 4096;
    int LEGACY_TILE_SIZE_DIVIDER = 2;
    int TILE_SIZE_DIVIDER = 8;

    class CANVAS
    {
        private static boolean sIsLowMemoryDevice;
        private static DisplayResolution sDisplayResolution;
        public static int MAX_BITMAP_WIDTH;
        public static int MAX_BITMAP_HEIGHT;
        public static int MAX_TEXTURE_SIZE; //maximum texture size, 0 when not known

        public static void init(@NonNull Canvas canvas)
        {
            // Only the first call with a nonzero width sets the limits; if the canvas reports a
            // width of 0, later calls try again.
            if (MAX_BITMAP_WIDTH == 0) {
                MAX_BITMAP_WIDTH = canvas.getMaximumBitmapWidth();
                MAX_BITMAP_HEIGHT = canvas.getMaximumBitmapHeight();
            }
        }

        public static boolean isInitialized()
        {
            // Based on the width alone, so getMaxBitmapSize also returns the width and never the
            // height.
            return (MAX_BITMAP_WIDTH != 0);
        }

        public static int getMaxBitmapSize()
        {
            if (isInitialized()) {
                return MAX_BITMAP_WIDTH;
            } else {
                return getMaxTextureSize();
            }
        }

        private static int getMaxTextureSize()
        {
            // if a value is already set
            if (MAX_TEXTURE_SIZE != 0)
                return MAX_TEXTURE_SIZE;

            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay dis = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] vers = new int[2];
            egl.eglInitialize(dis, vers);

            int[] numConfig = new int[1];
            // The first call with a null array only fills numConfig with the config count; the
            // second call fills an array of exactly that size.
            egl.eglGetConfigs(dis, null, 0, numConfig);
            EGLConfig[] configs = new EGLConfig[numConfig[0]];
            egl.eglGetConfigs(dis, configs, numConfig[0], numConfig);

            // largest pbuffer width over all available configs
            int[] value = new int[1];
            int maxSize = 0;
            // If there are no configs, the loop never runs and the method returns 0.
            for (int i = 0; i < numConfig[0]; i++) {
                egl.eglGetConfigAttrib(dis, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
                if (maxSize < value[0]) {
                    maxSize = value[0];
                }
            }

            egl.eglTerminate(dis);

            return maxSize;
        }

        public static boolean isWithinMaxDimensions(int width, int height)
        {
            // On a low-memory device, reject bitmaps larger than the screen in either orientation.
            if (sIsLowMemoryDevice && sDisplayResolution != null) {
                // A bitmap is rejected only when both dimensions exceed one orientation: with a
                // 1080x1920 portrait and 1920x1080 landscape screen, 2000x1000 passes both checks,
                // while 2000x2000 exceeds portrait and is rejected.
                boolean exceedPortrait = (width > sDisplayResolution.portraitScreenWidth) && (height > sDisplayResolution.portraitScreenHeight);
                boolean exceedLandscape = (width > sDisplayResolution.landscapeScreenWidth) && (height > sDisplayResolution.landscapeScreenHeight);
                if (exceedPortrait || exceedLandscape) {
                    return false;
                }
            }

            // Bitmap limits only apply once they are known
            if ((MAX_BITMAP_WIDTH != 0 || MAX_BITMAP_HEIGHT != 0) &&
                    (width > MAX_BITMAP_WIDTH || height > MAX_BITMAP_HEIGHT)) {
                return false;
            }

            return true;
        }

        public static void setDeviceInfo(boolean isLowMemoryDevice, DisplayResolution displayResolution)
        {
            sIsLowMemoryDevice = isLowMemoryDevice;
            sDisplayResolution = displayResolution;
        }
    }
}
