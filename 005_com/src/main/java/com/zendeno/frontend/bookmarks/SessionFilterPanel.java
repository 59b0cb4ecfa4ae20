/*
 * Filter panel that stores filter lists in the session's global filters. It matches class names
 * against a ViewFilter built lazily from the current filter text and the selected filter. A new
 * filter text or clearFilter drops the cached filter, so the next match builds it again from the
 * panel's current state.
 */
package com.zendeno.frontend.bookmarks;

import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ViewFilterPanel;
import com.zendeno.settings.SessionConfig2;

import java.util.List;

public class SessionFilterPanel extends ViewFilterPanel<FrontendContext> implements ViewFilterPanel.FilterListener {
	
	/**
	 * When true, the panel reports that it is restoring a filter even if the base class does not.
	 */
	private boolean globalFilters;
	/**
	 * Cached matcher; null until the first match after creation or after any reset.
	 */
	private ViewFilter filter;
	private boolean allowEmpty;

	public SessionFilterPanel(FrontendContext model, boolean globalFilters, boolean allowEmpty) {
		super(model);
		this.globalFilters = globalFilters;
		this.allowEmpty = allowEmpty;
	}
	
	@Override
	protected void applyFilterText(String spec) {
		// The new text itself is not used here; it is read when matchesFilter next rebuilds the
		// filter.
		filter = null;
	}
	
	@Override
	protected boolean applyFilterList(List<String> list) {
		SessionConfig2 conf = getOwner().getSessionConf();
		if (conf != null) {
			return conf.getGlobalFilters().setFilterList(getFilterKey(), list);
		}
		return false;
	}
	
	@Override
	protected boolean supportsPackageFilters() {
		return false;
	}
	
	@Override
	protected String getLabelText() {
		return null;
	}
	
	@Override
	protected boolean hasExtraControls() {
		return allowEmpty;
	}
	
	@Override
	protected boolean isRestoringFilter() {
		return super.isRestoringFilter() || globalFilters;
	}

	@Override
	public boolean matchesFilter(String className) {
		if (filter == null) {
			filter = new ViewFilter(getFilterText(), getSelectedFilter());
		}
		return filter.isProfiled(className);
	}
	
	public void clearFilter() {
		filter = null;
	}
}
