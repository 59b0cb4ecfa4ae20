/*
 * Wires the current-locking graph into the monitors framework. It names the view type, monitor
 * name and data class, asks the controller for current graph data, and creates a
 * CurrentLockingGraphView as its view.
 */
package com.zendeno.frontend.locking;

import com.zendeno.core.comm.data.CurrentMonitorData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.frontend.ProfilingController;
import com.zendeno.frontend.views2.MonitorsView;
import com.zendeno.frontend.views2.ViewType;
import com.zendeno.frontend.viewselector.toolbar.FreezeAction;

public class CurrentLockingGraphMonitor extends MonitorBase
{
	public CurrentLockingGraphMonitor(MonitorsView view)
	{
		super(view, true);
	}

	@Override
	protected ViewType getMonitorType()
	{
		return ViewType.CURRENT_LOCKING_GRAPH;
	}

	@Override
	protected String getMonitorName()
	{
		return "monitorCurrent";
	}

	@Override
	protected Class<? extends ProfilingData> getEventClass()
	{
		return CurrentMonitorData.class;
	}

	@Override
	protected void configureSession(ProfilingController controller)
	{
		// Subscribes the session to current locking graph data.
		controller.requestCurrentLockingGraph();
	}

	protected CurrentLockingGraphView createGraph()
	{
		return new CurrentLockingGraphView(this);
	}

	@Override
	protected FreezeAction getViewType()
	{
		return getMonitorsView().getLockTable();
	}

	@Override
	protected LockingGraphViewBase createView()
	{
		// Delegates to createGraph, so the created view is always a CurrentLockingGraphView.
		return createGraph();
	}
}
