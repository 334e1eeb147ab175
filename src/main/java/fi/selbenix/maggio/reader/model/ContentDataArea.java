/*
 * Wraps a rectangle stored as a RectF but exchanged in JSON as left, top, width and height, and
 * converts between the two forms in both directions.
 */
package fi.selbenix.maggio.reader.model;

import android.graphics.RectF;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDataArea extends BaseModel {

    //
    // Public API
    //

    public RectF getArea() {
        return mArea;
    }


    //
    // BaseModel
    //

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject jsonObject = super.jsonRepresentationInternal();
        if (mArea != null) {
            jsonObject.put("left", mArea.left);
            jsonObject.put("top", mArea.top);
            // width() and height() recover the sizes from the right and bottom edges, so reading
            // and then writing gives back the same four numbers, up to float precision.
            jsonObject.put("width", mArea.width());
            jsonObject.put("height", mArea.height());
        }
        return jsonObject;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredJSONKes = super.requiredJSONKeys();
        requiredJSONKes.add("left");
        requiredJSONKes.add("top");
        requiredJSONKes.add("width");
        requiredJSONKes.add("height");
        return requiredJSONKes;
    }


    //
    // Internal
    //

    public void setArea(RectF area) {
        mArea = area;
    }

    public ContentDataArea() {
        super();
    }


    //
    // Object
    //

    @Override
    public String toString() {
        return "ContentDataArea@" + Integer.toHexString(hashCode()) +
                "{ " +
                "area='" + mArea + "' " +
                "}";
    }


    //
    // Private
    //

    public RectF mArea;

    public ContentDataArea(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
        super(jsonDictionary);

        // Values are read as doubles and narrowed to float for RectF.
        float left = (float) jsonDictionary.getDouble("left");
        float top = (float) jsonDictionary.getDouble("top");
        float width = (float) jsonDictionary.getDouble("width");
        float height = (float) jsonDictionary.getDouble("height");

        // JSON gives an origin and a size, while RectF takes edges, so right and bottom are sums.
        // For example, left 10, top 20, width 100 and height 50 give RectF(10, 20, 110, 70).
        mArea = new RectF(left, top, left + width, top + height);
    }
}
