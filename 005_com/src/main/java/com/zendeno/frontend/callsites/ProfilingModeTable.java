/*
 * Statistics provider that builds a ProfilingModeNode for the owner view. It passes in the
 * recording type from the profiler's profiling settings and returns the same kind of panel as its
 * detail view.
 */
package com.zendeno.frontend.callsites;

import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.frontend.d.display.DetailView;
import com.zendeno.frontend.callstack.view.CallTreeStatisticsProvider;
import com.zendeno.frontend.ui.stats.NodeSource;
import com.zendeno.frontend.ui.stats.PanelContext;
import com.zendeno.frontend.ui.stats.StatsPanel;
import com.zendeno.display.units.TimeScale;

public class ProfilingModeTable extends CallTreeStatisticsProvider {

	public ProfilingModeTable(NodeSource source, PanelContext context, TimeScale scale) {
		super(source, context, scale);
	}

	@Override
	protected void appendKey(StringBuilder buf) {
		super.appendKey(buf);
		buf.append(getProfilingMode());
	}

	@Override
	public StatsPanel createPanel() {
		return new ProfilingModeNode(hasCalls(), getProfilingMode());
	}

	/**
	 * The recording type is read again on every call, so the next key or panel reflects the
	 * current settings.
	 */
	private MethodCallRecordingType getProfilingMode() {
		return getOwnerView().getProfiler().getProfilingSettings().getRecordingType();
	}
	
	@Override
	public DetailView createDetailView() {
		return createPanel();
	}

}
