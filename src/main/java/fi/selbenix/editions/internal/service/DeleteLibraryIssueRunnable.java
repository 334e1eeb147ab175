/*
 * Runnable that captures a LibraryIssue and, when run, deletes it through the Maggio singleton on
 * whatever thread executes it.
 */
package fi.selbenix.editions.internal.service;

import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.Maggio;

public final class DeleteLibraryIssueRunnable implements Runnable {
	public final LibraryIssue issue;

	public DeleteLibraryIssueRunnable(LibraryIssue issue) {
		this.issue = issue;
	}

	@Override
	public final void run() {
		LibraryIssue issue = this.issue;
		IssueDownloader downloader = IssueDownloader.INSTANCE;
		Maggio.getInstance().deleteLibraryIssue(issue);
	}
}
