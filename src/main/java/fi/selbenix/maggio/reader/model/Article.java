/*
 * Models an article as a span of pages within an issue, along with its text metadata,
 * table-of-contents flag and spread layout mode. Loading takes three steps in order: the JSON
 * constructor reads the scalar fields, setIssue attaches the owning issue, and
 * awakeFromJSONRepresentation then resolves pageIndexes against that issue's pages. Each resolved
 * page gets a back-reference to this article. Serialization goes the other way and turns each page
 * back into its index in the issue.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article extends BaseModel {
    /**
     * Integer codes in JSON are 1 for DEFAULT, 2 for FIRST_PAGE_ON_LEFT and 3 for
     * FIRST_PAGE_ON_RIGHT. Any other code becomes INVALID.
     */
    public enum SpreadLayoutMode {

        INVALID,
        DEFAULT,
        FIRST_PAGE_ON_LEFT,
        FIRST_PAGE_ON_RIGHT;

        public static SpreadLayoutMode fromInt(int integer) {
            if (integer == 1) {

                return DEFAULT;
            } else if (integer == 2) {

                return FIRST_PAGE_ON_LEFT;
            } else if (integer == 3) {

                return FIRST_PAGE_ON_RIGHT;
            } else {

                return INVALID;
            }
        }

        public int toInt() {
            // INVALID is written as 0, so an unknown code such as 7 is read as INVALID and written
            // back as 0, not 7.
            return (this == DEFAULT ? 1 : (this == FIRST_PAGE_ON_LEFT ? 2 : (this == FIRST_PAGE_ON_RIGHT ? 3 : 0)));
        }
    }


    //
    // Public API
    //

    public String getAuthor() {
        return mAuthor;
    }

    public Page getFirstPage() {
        // Throws if the page list is empty, or if it is null because pages were never set or
        // resolved.
        return getPages().get(0);
    }

    public String getGuid() {
        return mGuid;
    }

    public String getID() {
        return mID;
    }

    public int getIndexOfFirstPage() {
        ArrayList<Page> pages = getPages();
        return pages.get(0).getIndexInIssue();
    }

    public int getIndexOfFirstPageForDisplay() {
        int indexOfFirstPage = this.getIndexOfFirstPage();
        // Turns the zero-based index into a one-based one for display, so a first page at index 0
        // is shown as 1.
        return indexOfFirstPage + 1;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public String getKicker() {
        return this.mKicker;
    }

    public ArrayList<Page> getPages() {
        return mPages;
    }

    public String getShortDescription() {
        return mShortDescription;
    }

    public SpreadLayoutMode getSpreadLayoutMode() {
        return mSpreadLayoutMode;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isShownInToc() {
        return mShowInToc;
    }


    //
    // BaseModel
    //

    @Override
    public void awakeFromJSONRepresentation(JSONObject jsonDictionary) {
        super.awakeFromJSONRepresentation(jsonDictionary);

        Issue issue = getIssue();
        if (issue == null) {
            // The issue must be set with setIssue before this hook runs, because page indexes are
            // looked up in the issue's page list.
            throw new IllegalStateException("Issue is null");
        }

        try {
            ArrayList<Page> pages = new ArrayList<Page>();

            JSONArray pageIndexesJSON = jsonDictionary.getJSONArray("pageIndexes");
            for (int i = 0; i < pageIndexesJSON.length(); i++) {
                int pageIndex = pageIndexesJSON.getInt(i);
                // Each entry is a position in the issue's page list. For example, [4, 5] picks the
                // issue's fifth and sixth pages, and an index past the end of that list throws
                // IndexOutOfBoundsException.
                Page pageAtIndex = issue.getPages().get(pageIndex);
                pageAtIndex.setArticle(this);

                pages.add(pageAtIndex);
            }
            // Assigned only after every index has resolved, so a failing index leaves the previous
            // page list in place. Pages earlier in the array may already point back to this
            // article by then.
            mPages = pages;

        } catch (JSONException e) {
            // The overridden hook declares no checked exceptions, so JSON errors are wrapped in an
            // unchecked exception.
            throw new IllegalArgumentException("Invalid pageIndexes", e);
        }
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject jsonObject = super.jsonRepresentationInternal();
        if (mID != null) {
            jsonObject.put("id", mID);
        }
        if (mGuid != null) {
            jsonObject.put("guid", mGuid);
        }
        if (mTitle != null) {
            jsonObject.put("title", mTitle);
        }
        if (mAuthor != null) {
            jsonObject.put("author", mAuthor);
        }
        if (mKicker != null) {
            jsonObject.put("kicker", mKicker);
        }
        if (mShortDescription != null) {
            jsonObject.put("shortDescription", mShortDescription);
        }
        jsonObject.put("showInTOC", mShowInToc);
        if (mSpreadLayoutMode != null) {
            jsonObject.put("spreadLayoutMode", mSpreadLayoutMode.toInt());
        }

        JSONArray pages = new JSONArray();
        // mPages must already be set, either by setPages or by awakeFromJSONRepresentation, or
        // this loop fails.
        for (Page page : mPages) {
            pages.put(page.getIndexInIssue());
        }
        jsonObject.put("pageIndexes", pages);

        return jsonObject;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> requiredJSONKes = super.requiredJSONKeys();
        requiredJSONKes.add("pageIndexes");
        return requiredJSONKes;
    }


    //
    // Internal
    //

    public Article() {
        super();
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public void setID(String id) {
        mID = id;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public void setKicker(String kicker) {
        mKicker = kicker;
    }

    /**
     * Also sets each page's back-reference to this article, which keeps both directions in step
     * just as loading from JSON does.
     */
    public void setPages(ArrayList<Page> pages) {
        mPages = pages;
        for (Page page : pages) {
            page.setArticle(this);
        }
    }

    public void setShortDescription(String shortDescription) {
        mShortDescription = shortDescription;
    }

    public void setShowInToc(boolean showInToc) {
        mShowInToc = showInToc;
    }

    public void setSpreadLayoutMode(SpreadLayoutMode spreadLayoutMode) {
        mSpreadLayoutMode = spreadLayoutMode;
    }

    public void setTitle(String title) {
        mTitle = title;
    }


    //
    // Private
    //

    private String mID, mGuid;
    private String mTitle, mAuthor, mKicker, mShortDescription;
    private boolean mShowInToc;
    private SpreadLayoutMode mSpreadLayoutMode;
    private ArrayList<Page> mPages;
    private Issue mIssue;

    public Article(JSONObject jsonDictionary) throws JSONParsingException, JSONException {
        super(jsonDictionary);

        // Only pageIndexes is checked by the base constructor, so a missing id or showInTOC
        // surfaces here as JSONException rather than JSONParsingException.
        mID = jsonDictionary.getString("id");
        if (jsonDictionary.has("guid")) {
            mGuid = jsonDictionary.getString("guid");
        }
        if (jsonDictionary.has("title")) {
            mTitle = jsonDictionary.getString("title");
        }
        if (jsonDictionary.has("author")) {
            mAuthor = jsonDictionary.getString("author");
        }
        if (jsonDictionary.has("kicker")) {
            mKicker = jsonDictionary.getString("kicker");
        }
        if (jsonDictionary.has("shortDescription")) {
            mShortDescription = jsonDictionary.getString("shortDescription");
        }
        mShowInToc = jsonDictionary.getBoolean("showInTOC");
        if (jsonDictionary.has("spreadLayoutMode")) {
            // Absent key leaves the mode null, and serialization then omits it.
            mSpreadLayoutMode = SpreadLayoutMode.fromInt(jsonDictionary.getInt("spreadLayoutMode"));
        }
    }
}
