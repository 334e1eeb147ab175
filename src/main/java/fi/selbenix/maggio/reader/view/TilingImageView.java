/*
 * Image view that paints the normal image first and then overlays bitmap tiles on top of it. Tiles
 * are given in the coordinates of a full-size source image, and setFullSize supplies that size.
 * Each draw scales every tile's rectangle to the view's current width and height. Only tiles whose
 * scaled rectangle meets the rectangle set through setVisibleRect are drawn, and tile drawing as a
 * whole can be switched off.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import fi.selbenix.common.Log;

import java.util.ArrayList;

public class TilingImageView extends AppCompatImageView {
    public static class Tile {
        private Bitmap bitmap;
        private Rect rect;

        private Tile() {}
    }

    /**
     * Overwritten for every tile in onDraw, so the draw loop creates no Rect objects.
     */
    private final Rect mReusableRect = new Rect();

    private int mFullSizeHeight;
    private int mFullSizeWidth;
    private Paint mPaint;

    private ArrayList<Tile> mTiles;
    private Rect mViewRect = new Rect();
    private final Rect mVisibleRect = new Rect();

    private boolean mTilesEnabled = true;

    public TilingImageView(Context context) {
        super(context);
        init();
    }

    public TilingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TilingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
    }

    /**
     * Maps a full-size rectangle into view coordinates, writing into reuse and returning it. For
     * example, full size 2000x1000 in a 500x250 view gives a factor of 0.25, so (400,200,800,600)
     * becomes (100,50,200,150), with fractions truncated.
     */
    private Rect sourceToViewRect(Rect sourceRect, Rect reuse) {
        float scale = (float)getWidth() / (float)mFullSizeWidth;
        float scaleHeight = (float)getHeight() / (float)mFullSizeHeight;
        int left = sourceRect.left;
        int top = sourceRect.top;
        int bottom = sourceRect.bottom;
        int right = sourceRect.right;

        reuse.left = (int)(left * scale);
        reuse.top = (int)(top * scaleHeight);
        reuse.bottom = (int)(bottom * scaleHeight);
        reuse.right = (int)(right * scale);

        return reuse;
    }

    public void addTile(Rect rect, Bitmap bitmap) {
        Log.debug("adding tile, rect: " + rect);
        // Adding a tile turns tile drawing back on but does not invalidate, so the tile shows on
        // the next draw.
        mTilesEnabled = true;

        if (mTiles == null) {
            mTiles = new ArrayList<>();
        }

        Tile tile = new Tile();
        tile.bitmap = bitmap;
        tile.rect = rect;
        mTiles.add(tile);
    }

    /**
     * Invalidates only when redraw is true and there was at least one tile to remove.
     */
    public void clearTiles(boolean redraw) {
        if (mTiles != null) {
            if (!mTiles.isEmpty()) {
                mTiles.clear();
                if (redraw) {
                    invalidate();
                }
            }
        }
    }

    public boolean isTilesEnabled() {
        return mTilesEnabled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!mTilesEnabled) {
            return;
        }

        if (mTiles != null && !mTiles.isEmpty()) {
            int tileCount = 0;

            for (Tile tile : mTiles) {
                Rect viewRect = sourceToViewRect(tile.rect, mReusableRect);
                // mVisibleRect is in view coordinates, like the mapped tile rectangle.
                if (viewRect.intersects(mVisibleRect.left, mVisibleRect.top, mVisibleRect.right, mVisibleRect.bottom)) {
                    canvas.drawBitmap(tile.bitmap, null, viewRect, mPaint);
                    tileCount++;
                }
            }
            if (Log.isVerbose()) {
                Log.verbose("visible tile count: " + tileCount);
            }
        }
    }

    public void setFullSize(int width, int height) {
        mFullSizeWidth = width;
        mFullSizeHeight = height;
    }

    /**
     * Redraws only when the flag actually changes.
     */
    public void setTilesEnabled(boolean enabled) {
        if (enabled != mTilesEnabled) {
            mTilesEnabled = enabled;
            invalidate();
        }
    }

    public void setVisibleRect(int left, int top, int right, int bottom) {
        mVisibleRect.left = left;
        mVisibleRect.top = top;
        mVisibleRect.right = right;
        mVisibleRect.bottom = bottom;
        invalidate();
    }
}
