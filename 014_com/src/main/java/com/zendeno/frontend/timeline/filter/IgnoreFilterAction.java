/*
 * Filter menu action that adds an IGNORED filter for a class name or package prefix, with the
 * label verb Ignore.
 */
package com.zendeno.frontend.timeline.filter;

import com.zendeno.filter.FilterType;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

public class IgnoreFilterAction extends FilterAction {
	public IgnoreFilterAction(String filterName, AbstractCallTreeView view) {
		super(filterName, view);
	}

	@Override
	protected FilterType getFilterType() {
		return FilterType.IGNORED;
	}

	@Override
	protected String getButtonSize() {
		return "Ignore";
	}
}
