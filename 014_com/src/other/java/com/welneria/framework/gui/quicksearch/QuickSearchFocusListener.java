/*
 * Ends the controller's quick search whenever the watched component loses keyboard focus.
 */
package com.welneria.framework.gui.quicksearch;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

public class QuickSearchFocusListener extends FocusAdapter {
	private QuickSearchController handler;

	public QuickSearchFocusListener(QuickSearchController handler) {
		this.handler = handler;
	}
	
	@Override
	public void focusLost(FocusEvent e) {
		handler.endSearch();
	}
}
