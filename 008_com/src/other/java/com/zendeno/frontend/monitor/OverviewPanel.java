/*
 * Monitor panel for the current locking graph. It requests current monitor usage, accepts
 * MonitorUsageCurrentResponse results and shows them in a CurrentLockingGraphPanel. It passes true
 * to the shared superclass constructor where HeapPanel passes false, and it takes its freeze model
 * from the view's right chart.
 */
package com.zendeno.frontend.monitor;

import com.zendeno.core.comm.response.CommResult;
import com.zendeno.core.comm.response.MonitorUsageCurrentResponse;
import com.zendeno.frontend.SessionController;
import com.zendeno.frontend.views.MonitorsView;
import com.zendeno.frontend.recording.FreezeAction;

public class OverviewPanel extends MonitorPanel<CurrentLockingGraphPanel> {

	private static final String GRAPH_CURRENT_KEY = "zendeno.views.monitors.graphCurrent";

	public OverviewPanel(MonitorsView view) {
		super(view, true);
	}

	@Override
	protected String getTitle() {
		return "Current Locking Graph";
	}

	@Override
	protected String getViewName() {
		return "monitorCurrent";
	}

	@Override
	protected Class<? extends CommResult> getDataClass() {
		return MonitorUsageCurrentResponse.class;
	}

	@Override
	protected void prepareSidebar(SessionController controller) {
		// The requested data comes back as the class named by getDataClass.
		controller.requestMonitorUsageCurrent();
	}

	@Override
	public String getViewKey() {
		return GRAPH_CURRENT_KEY;
	}

	@Override
	protected CurrentLockingGraphPanel createGraph() {
		return new CurrentLockingGraphPanel(this);
	}

	@Override
	protected FreezeAction getModel() {
		return getView().getRightChart();
	}

}
