/*
 * Base for model objects that are loaded from and saved to JSON dictionaries. Subclasses extend
 * requiredJSONKeys and jsonRepresentationInternal by calling super and then appending, so the key
 * list and the output accumulate along the inheritance chain. Loading runs in two phases: the JSON
 * constructor checks the required keys and keeps the dictionary, subclass constructors read their
 * own fields, and a later awakeFromJSONRepresentation() call passes the kept dictionary to the
 * overridable hook for work that needs other objects, then drops it. Saving goes through
 * jsonRepresentation, which checks the built object against the same required keys.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel {

    //
    // Public API
    //

    public static ArrayList<JSONObject> jsonObjectArray(JSONArray array) {
        // A null array gives an empty list. Elements that are not objects are skipped after their
        // stack trace is printed, so the result can be shorter than the input.
        ArrayList<JSONObject> jsonObjectArrayList = new ArrayList<JSONObject>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    jsonObjectArrayList.add(array.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObjectArrayList;
    }


    //
    // Internal
    //

    public void awakeFromJSONRepresentation(JSONObject jsonDictionary) {
    }

    public final void awakeFromJSONRepresentation() {
        // Meant to run once. The stored dictionary is cleared afterwards, so a second call, or a
        // call on an instance built without JSON, passes null to the hook.
        awakeFromJSONRepresentation(mSourceJSONRepresentation);
        mSourceJSONRepresentation = null;
    }

    public boolean isValidJSON(JSONObject jsonDictionary) throws JSONParsingException {
        ArrayList<String> requiredKeys = requiredJSONKeys();

        for (String key : requiredKeys) {
            try {
                // With org.json, a missing key makes get throw JSONException, which the catch
                // below reports in the same way as a null value.
                if (jsonDictionary.get(key) == null) {
                    String errorMessage =
                            "Invalid JSON for " + this + ": " +
                                    "'" + jsonDictionary + "' is missing key '" + key + "'";
                    throw new JSONParsingException(errorMessage);
                }
            } catch (JSONException e) {
                String errorMessage =
                        "Invalid JSON for " + this + ": " +
                                "'" + jsonDictionary + "' is missing key '" + key + "'";
                throw new JSONParsingException(errorMessage, e);
            }
        }

        return true;
    }

    public final JSONObject jsonRepresentation() throws JSONException {
        JSONObject json = jsonRepresentationInternal();
        try {
            // Runs the same key check used when parsing, so a subclass that skips a required key,
            // for example because a field is null, fails here with JSONException.
            if (isValidJSON(json)) {
                return json;
            } else {
                Log.warn("Invalid JSON for '" + this + "', json: '" + json + "'. " +
                        "Required keys '" + requiredJSONKeys() + "'.");
                throw new JSONException("Invalid internal JSON representation");
            }
        } catch (JSONParsingException e) {
            Log.warn("Invalid JSON for '" + this + "', json: '" + json + "'. " +
                    "Required keys '" + requiredJSONKeys() + "'.", e);
            throw new JSONException("Invalid internal JSON representation");
        }
    }

    public JSONObject jsonRepresentationInternal() throws JSONException {
        return new JSONObject();
    }

    public ArrayList<String> requiredJSONKeys() {
        return new ArrayList<String>();
    }


    //
    // Constructors
    //

    public BaseModel() {
        super();
    }

    public BaseModel(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
        super();

        if (!isValidJSON(jsonDictionary)) {
            String errorMessage =
                    "Invalid JSON dictionary for " + this + ": " +
                            "'" + jsonDictionary + "'";
            throw new JSONParsingException(errorMessage);
        }

        // Kept so that references to other objects can be resolved later, after construction, when
        // awakeFromJSONRepresentation() is called.
        mSourceJSONRepresentation = jsonDictionary;
    }


    //
    // Private
    //

    private JSONObject mSourceJSONRepresentation;
}
