/*
 * Wraps an Android view together with an original position and scale that callers record and read
 * back; the class only stores these values and never applies them to the view.
 */
package fi.selbenix.maggio.reader.view;

import android.view.View;

public class AuxiliaryView {
    private float mOriginalScale;

    /**
     * Both coordinates stay zero until setOriginalPosition is called.
     */
    private int mOriginalX;
    private int mOriginalY;

    private View mView;

    public AuxiliaryView(View view) {
        mView = view;
    }

    public float getOriginalScale() {
        return mOriginalScale;
    }

    public int getOriginalX() {
        return mOriginalX;
    }

    public int getOriginalY() {
        return mOriginalY;
    }

    public View getView() {
        return mView;
    }

    public void setOriginalPosition(int originalX, int originalY) {
        mOriginalX = originalX;
        mOriginalY = originalY;
    }

    public void setOriginalScale(float originalScale) {
        mOriginalScale = originalScale;
    }
}
