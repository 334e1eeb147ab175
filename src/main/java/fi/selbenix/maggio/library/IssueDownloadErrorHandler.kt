/*
 * Passes issue preparation failures from the issue downloader, with message and cause, to the
 * library's central error reporting.
 */
package fi.selbenix.maggio.library

import fi.selbenix.editions.internal.service.IssueDownloader

internal class IssueDownloadErrorHandler : IssueDownloader.ErrorHandler {

    override fun onIssuePreparationFailed(errorMessage: String, source: Throwable?) {
        Librarian.reportError(errorMessage, source)

    }
}
