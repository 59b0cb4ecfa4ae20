/*
 * Declares one method, getText, through which an implementer supplies a string.
 */
package com.welneria.framework.gui.quicksearch;

public interface QuickSearchTextProvider
{
	public String getText();
}
