/*
 * Builds an entry's page on the event thread, passes it the host's pending tab key and callback,
 * then initialises it.
 */
package com.welneria.framework.gui;

class PageCreateTask implements Runnable {
	final PageEntry entry;
	PageCreateTask(PageEntry e) { entry = e; }
	public void run() {
		entry.page = entry.createPage();
		entry.host.applyPendingTitle(entry.page);
		entry.host.applyPendingCallback(entry.page);
		entry.initPage(entry.page);
	}
}
