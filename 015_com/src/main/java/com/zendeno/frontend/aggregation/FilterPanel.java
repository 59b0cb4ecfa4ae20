/*
 * Filter editor for the classes view. Applying a filter hands it to the owning ClassesView.
 * Validation checks the entered filters against the session's filter settings and collects the
 * invalid ones in the given list. It starts with the default filter type.
 */
package com.zendeno.frontend.aggregation;

import com.zendeno.core.model.ProfileFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.ui.components.FilterBase;
import com.zendeno.frontend.views.ClassesView;

import java.util.List;

public class FilterPanel extends FilterBase<FrontendContext> {

	private ClassesView owner;

	public FilterPanel(ClassesView session) {
		super((FrontendContext) session.getFrontend());
		this.owner = session;
		setFilterType(DEFAULT_FILTER_TYPE);
	}

	@Override
	protected void applyFilter(ProfileFilter filter) {
		owner.setFilter(filter);
	}

	@Override
	protected boolean validateFilters(List<String> invalidFilters) {
		return getContext().getSessionConf().getFilterSettings().validate(getFilters(), invalidFilters);
	}

}
