/*
 * Runs on the event thread after a page has loaded. Puts the page's content into its entry's card
 * panel under the entry name, and queues a PageShowTask only if that entry is still the host's
 * active one, so a later selection is not overridden.
 */
package com.welneria.framework.gui;

import java.awt.EventQueue;

import javax.swing.JComponent;

class PageAttachTask implements Runnable {
	final PageLoadTask loadTask;
	final Page page;
	PageAttachTask(PageLoadTask he, Page p) {
		loadTask = he;
		page = p;
	}
	public void run() {
		JComponent comp = page.getContent();
		comp.setBorder(null);
		if (! page.isTabsShown())
			page.getDefaultTab().setBorder(PageHostDialog.TOP_PAD_BORDER);
		loadTask.entry.cardPanel.add(comp, loadTask.entry.name);
		if (loadTask.entry.host.activeEntry == loadTask.entry)
			EventQueue.invokeLater(new PageShowTask(this));
	}
}
