/*
 * Passes a page to its callback on the event thread; Page.resetTabs posts it through invokeLater.
 */
package com.welneria.framework.gui;

class PageReadyTask implements Runnable {
	final Page page;
	final PageCallback callback;
	PageReadyTask(Page p, PageCallback cb) {
		page = p;
		callback = cb;
	}
	public void run() {
		callback.onPageReady(page);
	}
}
