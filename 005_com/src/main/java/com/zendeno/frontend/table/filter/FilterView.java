/*
 * Contract for a filter panel that can be shown, labelled, identified, rebuilt and disposed.
 */
package com.zendeno.frontend.table.filter;

import javax.swing.JComponent;

public interface FilterView
{
	JComponent asComponent();

	void onShow();

	void dispose();

	void rebuild();

	String getLabel();

	String getIdentifier();
}
