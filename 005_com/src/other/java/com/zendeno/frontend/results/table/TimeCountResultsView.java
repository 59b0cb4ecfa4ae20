/*
 * Call tree results view whose columns are titled for self time and invocation counts, sorting by
 * time first and by count second.
 */
package com.zendeno.frontend.results.table;

import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;

public abstract class TimeCountResultsView extends CallTreeResultsView {

	public TimeCountResultsView(CallTreeViewBase view) {
		super(view);
	}

	@Override
	protected String getTimeColumnName() {
		// Column titles come from the localized message bundle by key.
		return FrontendMessages.getMessage("self.time.column");
	}

	@Override
	protected String getCountColumnName() {
		return FrontendMessages.getMessage("invocations.column");
	}

	@Override
	public StatisticsUnit getPrimarySort() {
		return StatisticsUnit.TIME;
	}

	@Override
	public StatisticsUnit getSecondarySort() {
		return StatisticsUnit.COUNT;
	}

}
