/*
 * Runnable that captures an AdManager and a file, and when run asks that AdManager to delete the
 * container for the file.
 */
package fi.selbenix.editions.internal.service;

import fi.selbenix.ads.AdManager;

import java.io.File;

public final class DeleteContainerRunnable implements Runnable {
	public final AdManager adManager;
	public final File file;

	public DeleteContainerRunnable(AdManager adManager, File file) {
		this.adManager = adManager;
		this.file = file;
	}

	@Override
	public final void run() {
		AdManager adManager = this.adManager;
		File file = this.file;
		IssueDownloader downloader = IssueDownloader.INSTANCE;
		adManager.deleteContainer(file);
	}
}
