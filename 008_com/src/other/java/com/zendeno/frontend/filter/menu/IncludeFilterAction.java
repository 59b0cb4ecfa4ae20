/*
 * Filter action that adds an inclusive filter for a class or package name, labelled "Include" and
 * shown with the inclusive-filter icon; the inherited actionPerformed does the work.
 */
package com.zendeno.frontend.filter.menu;

import com.zendeno.frontend.calltree.AbstractTreeView;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.filter.FilterMode;

import javax.swing.Icon;

public class IncludeFilterAction extends FilterAction {
	private static final Icon icon = GuiHelper.loadIcon("filter_inclusive_16.png");

	public IncludeFilterAction(String name, AbstractTreeView context) {
		super(name, context);
	}

	@Override
	protected FilterMode getFilterType() {
		return FilterMode.INCLUSIVE;
	}

	@Override
	protected String getLabel() {
		return "Include";
	}
	
	@Override
	protected Icon getIcon() {
		return icon;
	}
}
