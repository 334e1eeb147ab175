/*
 * Creates URLDownload objects that fetch a URL either into a given File or into memory.
 */
package fi.selbenix.common.interfaces;

import java.io.File;
import java.net.URL;

import fi.selbenix.common.urldownload.URLDownload;

public interface UrlDownloadFactory {
    URLDownload downloadToFile(URL url, File file);

    URLDownload downloadToMemory(URL url);
}
