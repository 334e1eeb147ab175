/*
 * A content area that also carries a link target. It adds a url key to the area's four keys, both
 * for parsing and for output, and stores it as a java.net.URL.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDataLink extends ContentDataArea {

    //
    // Public API
    //

    public URL getURL() {
        return mURL;
    }


    //
    // BaseModel
    //

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject jsonObject = super.jsonRepresentationInternal();
        if (mURL != null) {
            // A null URL leaves the key out, which makes jsonRepresentation fail the required-key
            // check.
            jsonObject.put("url", mURL.toString());
        }
        return jsonObject;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredJSONKes = super.requiredJSONKeys();
        // The base constructor calls this override, so url is checked together with the four area
        // keys before ContentDataArea reads any of them.
        requiredJSONKes.add("url");
        return requiredJSONKes;
    }


    //
    // Internal
    //

    public ContentDataLink() {
        super();
    }

    public void setURL(URL URL) {
        mURL = URL;
    }


    //
    // Object
    //

    @Override
    public String toString() {
        return "ContentDataLink@" + Integer.toHexString(hashCode()) +
                "{ " +
                "url='" + mURL + "', " +
                "area='" + getArea() + "' " +
                "}";
    }


    //
    // Private
    //

    private URL mURL;

    public ContentDataLink(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
        super(jsonDictionary);

        try {
            mURL = new URL(jsonDictionary.getString("url"));
        } catch (MalformedURLException e) {
            // A string that java.net.URL rejects becomes JSONParsingException with the cause
            // attached, so construction fails as a whole.
            throw new JSONParsingException("Invalid URL", e);
        }
    }
}
