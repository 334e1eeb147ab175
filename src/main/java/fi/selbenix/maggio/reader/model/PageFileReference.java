/*
 * Describes one stored file of a page: a type, the main file path and several optional auxiliary
 * paths. The nested enum maps each type to the integer code used in JSON and to a file extension,
 * and a static helper maps extensions back to types. The JSON constructor reads the required
 * "type" code and whichever paths are present. jsonRepresentationInternal writes only the non-null
 * paths, so absent paths stay absent on a round trip.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PageFileReference extends BaseModel {

    /**
     * Codes 1 to 7 map to the named formats in declaration order; 0 stands for UNKNOWN.
     */
    public enum PageFileReferenceType {
        UNKNOWN, PNG, JPEG, MP4_TEXT, MP4_LORES, WEBP, MDF, AVIF;

        /**
         * Any code outside 1 to 7, including 0 and negatives, gives UNKNOWN, so stored data with
         * an unfamiliar code still loads.
         */
        public static PageFileReferenceType fromInt(int i) {

            if (i == 1) {
                return PNG;
            } else if (i == 2) {
                return JPEG;
            } else if (i == 3) {
                return MP4_TEXT;
            } else if (i == 4) {
                return MP4_LORES;
            } else if (i == 5) {
                return WEBP;
            } else if (i == 6) {
                return MDF;
            } else if (i == 7) {
                return AVIF;
            } else {
                return UNKNOWN;
            }
        }

        /**
         * Both MP4 types share the "mp4" extension, so the extension alone cannot tell them apart.
         * UNKNOWN gives the literal "<unknown>".
         */
        public String getFileExtension() {

            if (this == PageFileReferenceType.PNG) {
                return "png";
            } else if (this == PageFileReferenceType.JPEG) {
                return "jpeg";
            } else if (this == PageFileReferenceType.MP4_TEXT) {
                return "mp4";
            } else if (this == PageFileReferenceType.MP4_LORES) {
                return "mp4";
            } else if (this == PageFileReferenceType.WEBP) {
                return "webp";
            } else if (this == PageFileReferenceType.MDF) {
                return "mdf";
            } else if (this == PageFileReferenceType.AVIF) {
                return "avif";
            }
            return "<unknown>";
        }

        /**
         * The inverse of fromInt: fromInt(t.toInt()) returns t for every constant, with UNKNOWN
         * going to 0.
         */
        public int toInt() {

            if (this == PageFileReferenceType.PNG) {
                return 1;
            } else if (this == PageFileReferenceType.JPEG) {
                return 2;
            } else if (this == PageFileReferenceType.MP4_TEXT) {
                return 3;
            } else if (this == PageFileReferenceType.MP4_LORES) {
                return 4;
            } else if (this == PageFileReferenceType.WEBP) {
                return 5;
            } else if (this == PageFileReferenceType.MDF) {
                return 6;
            } else if (this == PageFileReferenceType.AVIF) {
                return 7;
            }
            return 0;
        }
    }

    private PageFileReferenceType mType;
    private String mFilePath;
    private String mVideometaPath;
    private String mBitmapStorePath;
    private String mTextStorePath;
    private String mMdfPath;
    private String mContentDataPath;

    /**
     * Lowercased with Locale.US so the match does not depend on the device locale; "JPG" and
     * "jpeg" both give JPEG. The extension must come without a dot (".png" gives UNKNOWN), mp4 is
     * not recognised, and a null argument throws NullPointerException.
     */
    public static PageFileReferenceType typeFromFileExtension(String extension) {

        extension = extension.toLowerCase(Locale.US);

        if (extension.equals("webp")) {
            return PageFileReferenceType.WEBP;
        } else if (extension.equals("png")) {
            return PageFileReferenceType.PNG;
        } else if (extension.equals("jpg") || extension.equals("jpeg")) {
            return PageFileReferenceType.JPEG;
        } else if (extension.equals("mdf")) {
            return PageFileReferenceType.MDF;
        } else if (extension.equals("avif")) {
            return PageFileReferenceType.AVIF;
        }
        return PageFileReferenceType.UNKNOWN;
    }

    /**
     * Returns a new list on each call, in the order videometa, bitmap store, text store, mdf, and
     * empty when none is set. The main file path and the content data path are not included.
     */
    public ArrayList<String> getAuxiliaryFilePaths() {
        ArrayList<String> array = new ArrayList<>();
        if (mVideometaPath != null) {
            array.add(mVideometaPath);
        }
        if (mBitmapStorePath != null) {
            array.add(mBitmapStorePath);
        }
        if (mTextStorePath != null) {
            array.add(mTextStorePath);
        }
        if (mMdfPath != null) {
            array.add(mMdfPath);
        }
        return array;
    }

    public String getBitmapStorePath() {
        return mBitmapStorePath;
    }

    public String getContentDataPath() {
        return mContentDataPath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getMdfPath() {
        return mMdfPath;
    }

    public String getTextStorePath() {
        return mTextStorePath;
    }

    public PageFileReferenceType getType() {
        return mType;
    }

    public String getVideometaPath() {
        return mVideometaPath;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        // The type is always written as its integer code; each path is written only when it is
        // non-null.
        json.put("type", mType.toInt());
        if (mFilePath != null) {
            json.put("filePath", mFilePath);
        }
        if (mVideometaPath != null) {
            json.put("videometaPath", mVideometaPath);
        }
        if (mBitmapStorePath != null) {
            json.put("bitmapStorePath", mBitmapStorePath);
        }
        if (mTextStorePath != null) {
            json.put("textStorePath", mTextStorePath);
        }
        if (mMdfPath != null) {
            json.put("mdfPath", mMdfPath);
        }
        if (mContentDataPath != null) {
            json.put("contentDataPath", mContentDataPath);
        }
        return json;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        // Only "type" is required on top of the base keys; every path is optional.
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("type");
        return keys;
    }

    public void setBitmapStorePath(String bitmapStorePath) {
        mBitmapStorePath = bitmapStorePath;
    }

    public void setContentDataPath(String contentDataPath) {
        mContentDataPath = contentDataPath;
    }

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setMdfPath(String mdfPath) {
        mMdfPath = mdfPath;
    }

    public void setTextStorePath(String textStorePath) {
        mTextStorePath = textStorePath;
    }

    public void setType(PageFileReferenceType type) {
        mType = type;
    }

    public void setVideometaPath(String videometaPath) {
        mVideometaPath = videometaPath;
    }

    public PageFileReference() {
        super();
        // Starts as UNKNOWN so that serialization has a type code to write even if setType is
        // never called.
        mType = PageFileReferenceType.UNKNOWN;
    }

    public PageFileReference(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        // getInt throws JSONException if "type" is missing or not a number, while an unknown
        // number is accepted as UNKNOWN. Each path is read only when its key is present.
        mType = PageFileReferenceType.fromInt(json.getInt("type"));
        if (json.has("filePath")) {
            mFilePath = json.getString("filePath");
        }
        if (json.has("videometaPath")) {
            mVideometaPath = json.getString("videometaPath");
        }
        if (json.has("bitmapStorePath")) {
            mBitmapStorePath = json.getString("bitmapStorePath");
        }
        if (json.has("textStorePath")) {
            mTextStorePath = json.getString("textStorePath");
        }
        if (json.has("mdfPath")) {
            mMdfPath = json.getString("mdfPath");
        }
        if (json.has("contentDataPath")) {
            mContentDataPath = json.getString("contentDataPath");
        }
    }

}
