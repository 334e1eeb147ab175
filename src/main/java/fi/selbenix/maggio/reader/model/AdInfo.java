/*
 * Holds the identifier, package URL and byte size of an ad package, read from and written back to
 * a JSON dictionary under the keys identifier, packageURL and byteSize. The JSON constructor first
 * lets the base class check that all three keys are present and only then parses them.
 * Serialization writes the same keys, so the base class's check on output passes.
 */
package fi.selbenix.maggio.reader.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdInfo extends BaseModel {

    //
    // Public API
    //

    public long getByteSize() {
        return mByteSize;
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public URL getPackageURL() {
        return mPackageURL;
    }


    //
    // BaseModel
    //

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject jsonObject = super.jsonRepresentationInternal();
        if (mIdentifier != null) {
            jsonObject.put("identifier", mIdentifier);
        }
        if (mPackageURL != null) {
            jsonObject.put("packageURL", mPackageURL.toString());
        }
        // Written without a null check, so an instance built with the no-argument constructor and
        // no size set serializes a byte size of 0.
        jsonObject.put("byteSize", mByteSize);
        return jsonObject;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredJSONKes = super.requiredJSONKeys();
        requiredJSONKes.add("identifier");
        requiredJSONKes.add("packageURL");
        requiredJSONKes.add("byteSize");
        return requiredJSONKes;
    }


    //
    // Internal
    //

    public void setByteSize(long length) {
        mByteSize = length;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setPackageURL(URL packageURL) {
        mPackageURL = packageURL;
    }

    public AdInfo() {
        super();

    }


    //
    // Object
    //

    @Override
    public String toString() {
        // super.hashCode() is the identity hash from Object, because neither this class nor
        // BaseModel overrides hashCode.
        return "AdInfo@" + Integer.toHexString(super.hashCode()) +
                "{ " +
                "identifier='" + mIdentifier + "', " +
                "url='" + mPackageURL + "', " +
                "size=" + mByteSize + " " +
                "}";
    }


    //
    // Private
    //

    private String mIdentifier;
    private URL mPackageURL;
    private long mByteSize;

    /**
     * The base constructor checks for all three keys before any field here is read, so a missing
     * key fails there with JSONParsingException.
     */
    public AdInfo(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
        super(jsonDictionary);

        mIdentifier = jsonDictionary.getString("identifier");

        try {
            // The string is parsed into a URL here, and a string that java.net.URL rejects is
            // rethrown as JSONParsingException with the original cause attached.
            mPackageURL = new URL(jsonDictionary.getString("packageURL"));
        } catch (MalformedURLException e) {
            throw new JSONParsingException("Malformed URL", e);
        }

        mByteSize = jsonDictionary.getLong("byteSize");
    }
}
