/*
 * Filter action that adds an exclusive filter for a class or package name, labelled "Exclude" and
 * shown with the exclusive-filter icon; the inherited actionPerformed does the work.
 */
package com.zendeno.frontend.filter.menu;

import com.zendeno.frontend.calltree.AbstractTreeView;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.filter.FilterMode;

import javax.swing.Icon;

public class ExcludeFilterAction extends FilterAction {
	private static final Icon icon = GuiHelper.loadIcon("filter_exclusive_16.png");

	public ExcludeFilterAction(String name, AbstractTreeView context) {
		super(name, context);
	}

	@Override
	protected FilterMode getFilterType() {
		return FilterMode.EXCLUSIVE;
	}

	@Override
	protected String getLabel() {
		return "Exclude";
	}
	
	@Override
	protected Icon getIcon() {
		return icon;
	}
}
