/*
 * Image button that draws its own grid icon: a translucent dark backdrop over the whole button,
 * with four light squares arranged two by two around its centre. All sizes come from the shorter
 * side, so the icon stays square at any aspect ratio.
 */
package fi.selbenix.maggio.reader.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class GridImageButton extends AppCompatImageButton {
    /**
     * Both paints are created once and recoloured on each draw, so onDraw allocates nothing.
     */
    private final Paint mBackgroundColor = new Paint();
    private final Paint mSquareColor = new Paint();

    public GridImageButton(Context context) {
        super(context);
    }

    public GridImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // The 0x66 alpha keeps the backdrop partly transparent.
        mBackgroundColor.setColor(0x66000000);
        canvas.drawRect(0, 0, width, height, mBackgroundColor);

        int hc = width / 2;
        int vc = height / 2;

        // For a 100 by 200 button the shorter side is 100, so squareSize is 17 and gridSpacing is
        // 4. With hc 50 and vc 100, the top-left square spans 29 to 46 across and 79 to 96 down.
        int squareSize = (int)(Math.min(width, height) * 0.17f);
        int gridSpacing = (int)(Math.min(width, height) * 0.04f);
        mSquareColor.setColor(0xaaeeeeee);

        // Top-left square. The other three mirror it around (hc, vc), leaving gridSpacing on each
        // side of the centre lines.
        float left = hc - squareSize - gridSpacing;
        float top = vc - squareSize - gridSpacing;
        float right = hc - gridSpacing;
        float bottom = vc - gridSpacing;
        canvas.drawRect(left, top, right, bottom, mSquareColor);

        left = hc + gridSpacing;
        top = vc - squareSize - gridSpacing;
        right = hc + gridSpacing + squareSize;
        bottom = vc - gridSpacing;
        canvas.drawRect(left, top, right, bottom, mSquareColor);

        left = hc - squareSize - gridSpacing;
        top = vc + gridSpacing;
        right = hc - gridSpacing;
        bottom = vc + gridSpacing + squareSize;
        canvas.drawRect(left, top, right, bottom, mSquareColor);

        left = hc + gridSpacing;
        top = vc + gridSpacing;
        right = hc + gridSpacing + squareSize;
        bottom = vc + gridSpacing + squareSize;
        canvas.drawRect(left, top, right, bottom, mSquareColor);
    }
}
