package fi.selbenix.maggio.reader.bookmarks;

/**
 * Where the host app keeps its page bookmarks; set on Maggio with setBookmarksGateway. The reader
 * itself reopens a bookmarked page through the stored last page index.
 */
public interface BookmarksGateway {
}
