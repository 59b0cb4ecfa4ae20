/*
 * Filter menu action that adds a PROFILED filter for a class name or package prefix, with the
 * label verb Include.
 */
package com.zendeno.frontend.timeline.filter;

import com.zendeno.filter.FilterType;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

public class IncludeFilterAction extends FilterAction {
	public IncludeFilterAction(String filterName, AbstractCallTreeView view) {
		super(filterName, view);
	}

	@Override
	protected FilterType getFilterType() {
		return FilterType.PROFILED;
	}

	@Override
	protected String getButtonSize() {
		return "Include";
	}
}
