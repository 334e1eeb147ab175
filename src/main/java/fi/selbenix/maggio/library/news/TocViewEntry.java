package fi.selbenix.maggio.library.news;

/**
 * Immutable table-of-contents row. A null page number leaves the number label blank, and the
 * drawer skips the row when choosing a selection.
 */
public class TocViewEntry {
    private final String mTitle;
    private final int mIndentationLevel;
    private final Integer mPageNumber;

    /**
     * @param indentationLevel 0 based level, which allows for indentation when rendering in the UI
     * @param pageNumber       Starting page number (1 based)
     */
    public TocViewEntry(String title, int indentationLevel, Integer pageNumber) {
        mTitle = title;
        mIndentationLevel = indentationLevel;
        mPageNumber = pageNumber;
    }

    public int getIndentationLevel() {
        return mIndentationLevel;
    }

    public Integer getPageNumber() {
        return mPageNumber;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        return "TocViewEntry{" +
                "title='" + mTitle + '\'' +
                ", indentationLevel=" + mIndentationLevel +
                ", pageNumber=" + mPageNumber +
                '}';
    }
}
