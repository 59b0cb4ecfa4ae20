/*
 * Detaches the search controller whenever the watched component loses focus.
 */
package com.app.ui.cells;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

public class SearchFocusListener extends FocusAdapter
{
	private SearchController controller;
	
	public SearchFocusListener(SearchController controller)
	{
		this.controller = controller;
	}

	public void focusLost(FocusEvent event)
	{
		controller.detach();
	}
}
