package fi.selbenix.common.rx

import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * What [URLSingleFactory] should download.
 */
data class URLDownloadRequest(
    val url: URL,
    val timeoutIntervalMS: Int = URLDownload.DEFAULT_CALL_TIME_OUT_IN_MS,
)
