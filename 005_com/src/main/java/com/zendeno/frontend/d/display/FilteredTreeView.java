/*
 * Keeps the last ViewFilter passed to applyFilterSpec and answers the inherited class-filter
 * queries from it. It also turns on class filtering in the GlobalFilterView base. applyComboItems
 * simply returns the stored filter, which is null until a spec arrives.
 */
package com.zendeno.frontend.d.display;

import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.GlobalFilterView;

public class FilteredTreeView extends GlobalFilterView {

    private ViewFilter filter;

	public FilteredTreeView(FrontendContext context) {
        super(context);
    }


	public ViewFilter applyComboItems() {
        return filter;
    }

    @Override
    protected void applyFilterSpec(ViewFilter spec) {
        this.filter = spec;
    }

    @Override
    public boolean hasFilter(String className) {
        // Before any spec has been applied, every class counts as passing the filter.
        return filter != null ? filter.isProfiled(className) : true;
    }

    @Override
    protected boolean supportsClassFilter() {
        return true;
    }

    @Override
	protected String getFilterText(ViewFilterType type) {
        // The class filter text comes from the inherited classFilterText field, and every other
        // type defers to the base.
        if (type == ViewFilterType.CLASSES) return classFilterText;
        return super.getFilterText(type);
    }
}
