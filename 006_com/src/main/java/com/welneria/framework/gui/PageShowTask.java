/*
 * Switches the entry's card panel to the page card, then invalidates and validates it so the newly
 * added content is laid out.
 */
package com.welneria.framework.gui;

class PageShowTask implements Runnable {
	final PageAttachTask attachTask;
	PageShowTask(PageAttachTask t)
	{
		attachTask = t;
	}
	public void run()
	{
		attachTask.loadTask.entry.cardLayout.show(attachTask.loadTask.entry.cardPanel, attachTask.loadTask.entry.name);
		attachTask.loadTask.entry.cardPanel.invalidate();
		attachTask.loadTask.entry.cardPanel.validate();
	}
}
