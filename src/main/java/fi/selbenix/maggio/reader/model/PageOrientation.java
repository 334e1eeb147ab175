/*
 * Reads and writes one page orientation as JSON. orientation and pageSize are required; the
 * original size, file reference, overlays, thumbnails and the two processed flags are optional and
 * default to null, empty or false. The flags are written back with the rest, so the processing
 * state is stored along with the sizes and files. The link to the owning Page is not serialized
 * and exists only after setPage, which RenderOperation reads through getPage.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Orientation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One orientation (portrait or landscape) of a page: its size, image files, thumbnails and HTML
 * overlays, and whether its thumbnails have been rendered to disk yet.
 */
public class PageOrientation extends BaseModel {
    /**
     * INVALID until the JSON constructor or setOrientation sets a real value.
     */
    private Orientation mOrientation = Orientation.INVALID;
    private Size mPageSize;
    private Size mOriginalPageSize;
    private PageFileReference mPageFileReference;
    private ArrayList<HtmlOverlay> mHtmlOverlays;
    private ArrayList<Thumbnail> mThumbnails = new ArrayList<>();
    private boolean mThumbnailsProcessed;
    private boolean mLargeImageProcessed;

    // non-JSON properties
    private Page mPage;

    public PageOrientation() {
        super();
    }

    public PageOrientation(JSONObject json) throws JSONParsingException, JSONException {
        super(json);
        // fromInt here and toInt when writing keep the stored integer form the same in both
        // directions.
        mOrientation = Orientation.fromInt(json.getInt("orientation"));
        mPageSize = new Size(json.getJSONObject("pageSize"));
        if (json.has("originalPageSize")) {
            mOriginalPageSize = new Size(json.getJSONObject("originalPageSize"));
        }
        if (json.has("pageFileReference")) {
            mPageFileReference = new PageFileReference(json.getJSONObject("pageFileReference"));
        }
        // An absent htmlOverlays key keeps the list null, and writing skips a null list, so null
        // and empty stay distinct across a round trip.
        if (json.has("htmlOverlays")) {
            mHtmlOverlays = new ArrayList<>();
            for (JSONObject overlay : jsonObjectArray(json.getJSONArray("htmlOverlays"))) {
                mHtmlOverlays.add(new HtmlOverlay(overlay));
            }
        }
        // Thumbnails, by contrast, start as an empty list and are always written, as an empty
        // array when there are none.
        if (json.has("thumbnails")) {
            for (JSONObject thumbnail : jsonObjectArray(json.getJSONArray("thumbnails"))) {
                mThumbnails.add(new Thumbnail(thumbnail));
            }
        }
        // optBoolean gives false when the key is absent, so older JSON without the flags reads as
        // not yet processed.
        mThumbnailsProcessed = json.optBoolean("thumbnailsProcessed");
        mLargeImageProcessed = json.optBoolean("largeImageProcessed");
    }

    public boolean areThumbnailsProcessed() {
        return mThumbnailsProcessed;
    }

    public ArrayList<HtmlOverlay> getHtmlOverlays() {
        return mHtmlOverlays;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    public Size getOriginalPageSize() {
        return mOriginalPageSize;
    }

    public Page getPage() {
        return mPage;
    }

    public PageFileReference getPageFileReference() {
        return mPageFileReference;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public ArrayList<Thumbnail> getThumbnails() {
        return mThumbnails;
    }

    public void setHtmlOverlays(ArrayList<HtmlOverlay> htmlOverlays) {
        mHtmlOverlays = htmlOverlays;
    }

    public void setLargeImageProcessed(boolean largeImageProcessed) {
        mLargeImageProcessed = largeImageProcessed;
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public void setOriginalPageSize(Size originalPageSize) {
        mOriginalPageSize = originalPageSize;
    }

    /**
     * Not stored in JSON, so it must be set again after loading before getPage returns anything.
     */
    public void setPage(Page page) {
        mPage = page;
    }

    public void setPageFileReference(PageFileReference pageFileReference) {
        mPageFileReference = pageFileReference;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
    }

    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        mThumbnails = thumbnails;
    }

    public void setThumbnailsProcessed(boolean thumbnailsProcessed) {
        mThumbnailsProcessed = thumbnailsProcessed;
    }

    @Override
    public ArrayList<String> requiredJSONKeys() {
        ArrayList<String> keys = super.requiredJSONKeys();
        keys.add("orientation");
        keys.add("pageSize");
        return keys;
    }

    @Override
    public JSONObject jsonRepresentationInternal() throws JSONException {
        JSONObject json = super.jsonRepresentationInternal();
        json.put("orientation", mOrientation.toInt());
        // pageSize is required here: an instance built with the no-argument constructor needs
        // setPageSize before serializing, or this line throws NullPointerException.
        json.put("pageSize", mPageSize.jsonRepresentation());
        if (mOriginalPageSize != null) {
            json.put("originalPageSize", mOriginalPageSize.jsonRepresentation());
        }
        if (mPageFileReference != null) {
            json.put("pageFileReference", mPageFileReference.jsonRepresentation());
        }
        if (mHtmlOverlays != null) {
            JSONArray overlays = new JSONArray();
            for (HtmlOverlay overlay : mHtmlOverlays) {
                overlays.put(overlay.jsonRepresentation());
            }
            json.put("htmlOverlays", overlays);
        }
        JSONArray thumbnails = new JSONArray();
        for (Thumbnail thumbnail : mThumbnails) {
            thumbnails.put(thumbnail.jsonRepresentation());
        }
        json.put("thumbnails", thumbnails);
        json.put("thumbnailsProcessed", mThumbnailsProcessed);
        json.put("largeImageProcessed", mLargeImageProcessed);
        return json;
    }

    @Override
    public String toString() {
        return "PageOrientation{ orientation=" + mOrientation + ", pageSize=" + mPageSize + " }";
    }
}
