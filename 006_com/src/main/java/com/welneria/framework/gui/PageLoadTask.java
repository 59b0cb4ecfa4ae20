/*
 * Runs on the loading thread: gets or builds the entry's page, then posts a PageAttachTask. Any
 * failure is printed, and the loading card stays in view.
 */
package com.welneria.framework.gui;

import javax.swing.SwingUtilities;

class PageLoadTask implements Runnable {
	final PageEntry entry;
	PageLoadTask(PageEntry e) {
		entry = e;
	}
	public void run() {
		try {
			Page p = entry.getOrLoadPage();
			SwingUtilities.invokeLater(new PageAttachTask(this, p));
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
