/*
 * Filter menu action that adds a COMPACT filter for a class name or package prefix, with the label
 * verb Compact.
 */
package com.zendeno.frontend.timeline.filter;

import com.zendeno.filter.FilterType;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

public class CompactFilterAction extends FilterAction {
	public CompactFilterAction(String filterName, AbstractCallTreeView view) {
		super(filterName, view);
	}

	@Override
	protected FilterType getFilterType() {
		return FilterType.COMPACT;
	}

	@Override
	protected String getButtonSize() {
		return "Compact";
	}
}
