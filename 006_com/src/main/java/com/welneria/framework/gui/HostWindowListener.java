/*
 * When the window opens and no entry is active yet, selects the host's first section so that a
 * page starts loading.
 */
package com.welneria.framework.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class HostWindowListener extends WindowAdapter {
	final PageHostDialog page;
	HostWindowListener(PageHostDialog p) {
		page = p;
	}
	public void windowOpened(WindowEvent e) {
		if (page.activeEntry == null)
			page.sectionList.selectFirstItem();
	}
}
