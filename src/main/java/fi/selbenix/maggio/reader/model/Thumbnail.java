/*
 * Thumbnail models a page thumbnail as a file reference plus a pixel size, built from JSON that
 * must contain both keys and written back to JSON.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// models for thumbnail files for pages
public class Thumbnail extends BaseModel {

    // reference to the thumbnail file
    private PageFileReference mFileReference;

    // size of thumbnail file in pixels
    private Size mSize;

    // Constructor
    public Thumbnail() {
    }

    public Thumbnail(JSONObject json) throws JSONParsingException, JSONException {
        super(json);

        // Both keys are required, and getJSONObject throws JSONException when either is missing or
        // is not an object.
        mFileReference = new PageFileReference(json.getJSONObject("fileReference"));
        mSize = new Size(json.getJSONObject("size"));
    }

    // Getters / Setters
    public PageFileReference getFileReference() {
        return mFileReference;
    }

    public void setFileReference(PageFileReference inFileReference) {
        mFileReference = inFileReference;
    }

    public Size getSize() {
        // A missing size throws instead of returning null, so callers can rely on a non-null
        // result.
        if (mSize == null) {
            throw new IllegalStateException("Size is null");
        }
        return mSize;
    }

    public void setSize(Size inSize) {
        mSize = inSize;
    }

    // Debugging
    @Override
    public String toString() {
        return "Thumbnail@" + Integer.toHexString(hashCode()) + "{ " +
                "path='" + ((mFileReference != null) ? mFileReference.getFilePath() : null) + "'" +
                ", size=" + mSize +
                " }";
    }

    // MARK: BaseModel
    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("fileReference");
        keys.add("size");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();

        // Null fields are left out of the output rather than written as JSON null.
        if (mFileReference != null) {
            json.put("fileReference", mFileReference.jsonRepresentation());
        }
        if (mSize != null) {
            json.put("size", mSize.jsonRepresentation());
        }

        return json;
    }
}
