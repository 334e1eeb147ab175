/*
 * Describes an HTML overlay bundled with an issue: a folder path relative to the issue's base
 * directory, plus the page's intrinsic size, read from the filePath and intrinsicSize keys.
 * intrinsicSize is a nested object handed to Size. getIndexHtmlPathUrl joins the issue base
 * directory, the folder and index.html into a file URI that can be loaded for display.
 */
package fi.selbenix.maggio.reader.model;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a html overlay.
 */
public class HtmlOverlay extends BaseModel {

    public final static String INDEX_FILENAME = "index.html";

    public String getFilePath() {
        return mFilePath;
    }

    public Size getIntrinsicSize() {
        return mIntrinsicSize;
    }

    public boolean hasIntrinsicSize() {
        final Size size = mIntrinsicSize;
        // Both dimensions must be positive, so a missing size or a zero width or height counts as
        // having no intrinsic size.
        return size != null && size.width > 0 && size.height > 0;
    }

    public String getIndexHtmlPathUrl(Page page) {
        // The path is resolved against the absolute base path of the given page's issue. For
        // example, base /data/issue1 and filePath overlays/map give
        // file:/data/issue1/overlays/map/index.html.
        File parent = new File(page.getIssue().getIssueBasePath().getAbsolutePath(), getFilePath());
        return new File(parent, HtmlOverlay.INDEX_FILENAME).toURI().toString();
    }


    //
    // BaseModel
    //

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject jsonObject = super.jsonRepresentationInternal();
        if (mFilePath != null) {
            jsonObject.put("filePath", mFilePath);
        }
        // mIntrinsicSize is dereferenced with no null check, so it must be set before serializing.
        jsonObject.put("intrinsicSize", mIntrinsicSize.jsonRepresentation());
        return jsonObject;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredJSONKes = super.requiredJSONKeys();
        requiredJSONKes.add("filePath");
        requiredJSONKes.add("intrinsicSize");
        return requiredJSONKes;
    }


    //
    // Internal
    //

    public HtmlOverlay() {
        super();
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    /**
     * @param intrinsicSize Intrinsic size of the HTML page.
     */
    public void setIntrinsicSize(Size intrinsicSize) {
        mIntrinsicSize = intrinsicSize;
    }


    //
    // Private
    //

    private String mFilePath;
    private Size mIntrinsicSize;

    public HtmlOverlay(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
        super(jsonDictionary);

        mFilePath = jsonDictionary.getString("filePath");
        // The nested intrinsicSize object is parsed by Size, so an invalid size fails in Size's
        // constructor.
        mIntrinsicSize = new Size(jsonDictionary.getJSONObject("intrinsicSize"));
    }
}
