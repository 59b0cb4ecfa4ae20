/*
 * Gives the page's tab pane focus each time the dialog is shown; Page registers this listener only
 * when tabs are shown.
 */
package com.welneria.framework.gui;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ShownFocusListener extends ComponentAdapter
{
	final Page page;
	ShownFocusListener(Page p)
	{
		page = p;
	}
	public void componentShown(ComponentEvent e)
	{
		page.tabPane.requestFocus();
	}
}
