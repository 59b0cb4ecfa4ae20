/*
 * On every tab switch, calls onHide on each panel except the newly selected one, then calls
 * onDeselect on the selected panel. It reads the page's shared tabs list.
 */
package com.welneria.framework.gui;

import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class TabChangeListener implements ChangeListener {
	final Page page;
	TabChangeListener(Page g)
	{
		page = g;
	}
	public void stateChanged(ChangeEvent e) {
		PagePanel pp = (PagePanel)page.getSelectedPanel();
		for (Iterator iter = page.tabs.iterator(); iter.hasNext(); ) {
			PagePanel thisPanel = (PagePanel)iter.next();
			if (thisPanel != pp)
				thisPanel.onHide();
		}
		pp.onDeselect();
	}
}
