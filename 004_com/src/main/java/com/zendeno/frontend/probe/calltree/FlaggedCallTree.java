/*
 * Supplies call tree statistics whose text model carries an extra legend flag, passing that flag
 * to each FlaggedCallTreeModel it builds.
 */
package com.zendeno.frontend.probe.calltree;

import com.zendeno.backend.time.scale.TimeScale;
import com.zendeno.frontend.calltree.CallTreeStatisticsProvider;
import com.zendeno.frontend.display.base.Statistics;
import com.zendeno.frontend.views.common.model.CallTreeContext;
import com.zendeno.frontend.views.common.model.CallTreeModel;
import com.zendeno.frontend.views.common.model.CallTreeStatistics;

public class FlaggedCallTree extends CallTreeStatisticsProvider {
	private boolean includeLegend;

	public FlaggedCallTree(CallTreeModel callTreeModel, CallTreeContext callTreeContext, TimeScale timeScale, boolean includeLegend) {
		super(callTreeModel, callTreeContext, timeScale);
		this.includeLegend=includeLegend;
	}

	@Override
	protected void appendDetails(StringBuilder stringBuilder) {
		super.appendDetails(stringBuilder);
		// Appending the flag makes two providers that differ only in includeLegend produce
		// different detail strings.
		stringBuilder.append(includeLegend);
	}

	@Override
	public CallTreeStatistics createStatistics() {
		return new FlaggedCallTreeModel(isCountingCalls(),includeLegend);
	}

	@Override
	public Statistics getStatistics() {
		return createStatistics();
	}
}
