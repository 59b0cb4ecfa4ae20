/*
 * Tree node for one ThreadGroup, taking its time, count and description from that group. The time
 * key is the thread state read from the session's CPU view. Whether the label shows absolute stats
 * and an event count depends on the HotspotsView settings of the parent model's controller.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.comm.message.ThreadState;
import com.zendeno.core.model.ThreadGroup;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.ui.tree.treeview.MetricNode;
import com.zendeno.frontend.E.A.treeview.PayloadNode;
import com.zendeno.frontend.export.SizeFormatter;
import com.zendeno.frontend.threadtree.ThreadTreeTimePanel;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.view.settings.HotspotsView;

public class SummaryNode extends PayloadNode implements MetricNode
{
	private ThreadGroup callInfo;
	private CallTreeModel parentModel;

	public SummaryNode(CallTreeModel parentModel, ThreadGroup callInfo)
	{
		this.parentModel = parentModel;
		this.callInfo = callInfo;
	}

	public ThreadGroup getCallInfo()
	{
		return callInfo;
	}

	@Override
	public void clearPendingMarker()
	{
		// cachedText is inherited; the model is notified only if there was cached text to drop,
		// which avoids needless repaints.
		boolean changed = cachedText != null;
		cachedText = null;
		if (changed)
			parentModel.nodeChanged(this);
	}

	@Override
	public long getTime()
	{
		ThreadState key = getTimeKey();

		// The group's time is read for the key of the CPU view's current thread state.
		return callInfo.getTime(key.getKey());
	}

	@Override
	public int getCount()
	{
		return callInfo.getCount();
	}

	@Override
	public String getSuffix()
	{
		// A deferred group reads "deferred operation: " followed by its description.
		return (callInfo.isDeferred() ? "deferred operation: " : "") + callInfo.getDescription();
	}

	@Override
	protected void appendPrefix(StringBuilder buffer)
	{
		HotspotsView settings = getStatistics();
		// With absolute values on, time and count stats come first, followed by "- ".
		if(settings.isShowAbsolute())
		{
			SizeFormatter.appendStats(getTime(), getCount(), buffer, settings);
			buffer.append("- ");
		}

	}

	@Override
	protected void appendBody(StringBuilder buffer)
	{
		if (getStatistics().isShowEvents())
		{
			// With events shown, the formatted count is followed by " evt. ".
			buffer.append(FrontendApplication.formatNumber(getCount()));
			buffer.append(" evt. ");
		}
	}

	private HotspotsView getStatistics()
	{
		// The controller must be a ThreadTreeTimePanel; any other controller makes the cast throw
		// ClassCastException.
		return ((ThreadTreeTimePanel) parentModel.getCallStackController()).getSettings();
	}

	private ThreadState getTimeKey()
	{
		// Requires a CpuView in the session panel; without one, cpuView is null and the next call
		// throws.
		CpuView cpuView = parentModel.getCallStackController().getWindow().getSessionPanel().findView(CpuView.class);
		return cpuView.getCpuModel().getThreadInfo();
	}
}
