package fi.selbenix.maggio.reader.model;

import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel;

import java.util.ArrayList;

/**
 * The interactive content of a page: tappable links and, when present, its crossword data.
 * Either part may be null.
 */
public class ContentData {
    private final ArrayList<ContentDataLink> mLinks;
    private final CrosswordsPageModel mCrosswords;

    public ContentData(ArrayList<ContentDataLink> links, CrosswordsPageModel crosswords) {
        mLinks = links;
        mCrosswords = crosswords;
    }

    public ArrayList<ContentDataLink> getLinks() {
        return mLinks;
    }

    public CrosswordsPageModel getCrosswords() {
        return mCrosswords;
    }
}
