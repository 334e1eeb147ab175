package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.common.IntSize;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A mutable width and height in pixels. Scaling to fit floors the result so that sizes stay whole
 * numbers, which Page.scaledImageSize asserts.
 */
public class Size extends BaseModel {
    public float width;
    public float height;

    public Size(float width, float height) {
        super();
        this.width = width;
        this.height = height;
    }

    public Size(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        width = (float) json.getDouble("width");
        height = (float) json.getDouble("height");
    }

    public static Size sizeFromRect(Rect rect) {
        return new Size(rect.width(), rect.height());
    }

    public Size copy() {
        return new Size(width, height);
    }

    public Size scale(float factor) {
        return new Size(width * factor, height * factor);
    }

    /**
     * Keeps the aspect ratio and fits inside the given box, either shrinking or growing. The
     * dimension that limits the fit gets the box's value exactly and the other one is floored.
     */
    public Size scaleToFitInSize(double boxWidth, double boxHeight) {
        double scale = Math.min(boxWidth / width, boxHeight / height);
        double w = Math.floor(width * scale);
        double h = Math.floor(height * scale);
        if (boxWidth / width <= boxHeight / height) {
            w = Math.floor(boxWidth);
        } else {
            h = Math.floor(boxHeight);
        }
        return new Size((float) Math.max(1, w), (float) Math.max(1, h));
    }

    public Size scaleToFitInSize(Size size) {
        return scaleToFitInSize(size.width, size.height);
    }

    public IntSize getIntSize() {
        return new IntSize((int) width, (int) height);
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("width");
        keys.add("height");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("width", (double) width);
        json.put("height", (double) height);
        return json;
    }

    @Override
    public String toString() {
        return "Size{" + width + "x" + height + "}";
    }
}
