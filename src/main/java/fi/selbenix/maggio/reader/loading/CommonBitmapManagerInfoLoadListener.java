package fi.selbenix.maggio.reader.loading;

/**
 * Receives the location of an MDF issue's common bitmap store once its metadata is loaded.
 */
public interface CommonBitmapManagerInfoLoadListener {
    void onCommonBitmapManagerInfoLoaded(String issueID, java.io.File commonBitmapStore);
}
