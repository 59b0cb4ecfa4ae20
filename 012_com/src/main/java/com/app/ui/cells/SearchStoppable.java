/*
 * Callback to end a search; QuickSearchList2 reattaches its controller.
 */
package com.app.ui.cells;

public interface SearchStoppable
{
	public void endSearch();
}
