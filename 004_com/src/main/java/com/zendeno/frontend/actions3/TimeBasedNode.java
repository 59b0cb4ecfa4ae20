/*
 * Defines an abstract analysis-tree node for time-valued call-tree data. It adds a set of ids, a
 * thread status and a selection key on top of AnalysisNodeBase. Most overrides branch on a `times`
 * flag: true builds the times view, result and value selector, false builds the count versions.
 * The key drives both the selection filter and the thread-selection parameter, and the status
 * drives the thread-status parameter. Subclasses supply isActive and copy, and createCopy forwards
 * to copy so the base type can duplicate a node without knowing its concrete class.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.tree.NodeListener;
import com.zendeno.agent.probe.info.ProbeDescriptor;
import com.zendeno.backend.ResultProvider;
import com.zendeno.backend.results.Result;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.data.config.ColumnValue;
import com.zendeno.core.data.config.MergeConfig;
import com.zendeno.core.comm.message.ThreadStatus2;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.core.heap2.FrameLocation;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.KeyedValue;
import com.zendeno.frontend.display.base.ParameterEntry;
import com.zendeno.frontend.display.base.threads.SelectionFilter;
import com.zendeno.frontend.display.base.threads.StatusFilter;
import com.zendeno.frontend.display.base.threads.ThreadDisplay;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.monitor.settings.CallTreeSettings;
import com.zendeno.frontend.monitor.settings.TimesValueSelector;
import com.zendeno.frontend.monitor.settings.ValueSelector;
import com.zendeno.frontend.views.toolbar.freeze.CommonNameAction;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.views.calltree.common.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;
import com.zendeno.frontend.calltree2.HotSpotConfig;
import com.zendeno.frontend.calltree2.HotSpotType;
import com.zendeno.frontend.calltree2.ThreadTreeModel;
import com.zendeno.frontend.views.calltree.common.columns.ColumnEntry;
import com.zendeno.frontend.views.calltree.times.TimesView;
import com.zendeno.frontend.calltree.CallTreeLegend;
import com.zendeno.frontend.views.calltree.tree.CountView;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

public abstract class TimeBasedNode
	extends AnalysisNodeBase
{
	/**
	 * The constructor stores the caller's set itself, so later changes by the caller show up here;
	 * equals compares it by content.
	 */
	private final Set<Long> ids;
	/**
	 * Compared by identity in equals, and addParameters calls getLabel on it, so it must be
	 * non-null by the time parameters are built.
	 */
	private final ThreadStatus2 status;
	/**
	 * The thread selection this node was built for; it is passed as-is to SelectionFilter and to
	 * ThreadDisplay for the parameter text and icon.
	 */
	private final Object key;

	public TimeBasedNode(DefaultMutableTreeNode parent, AnalysisTree callTree, List<FrameLocation> path, AggregationLevel aggregationLevel,
						 Set<Long> ids, ThreadStatus2 status, Object key, NodeListener listener, MergeConfig mergeConfig,
						 CallTreeContext callTreeContext, ProbeDescriptor probeDescriptor, String id, KeyedValue classLoaderDisplay,
						 HotSpotConfig hotSpotSetting, List<ColumnEntry> nodeProperties, long ignoreMethodsTimestamp, CommonNameAction commonNameAction)
	{
		// Everything except the three time-specific values goes to the base class; those three are
		// only assigned after super returns.
		super(parent, callTree, path, aggregationLevel, listener, mergeConfig, callTreeContext, probeDescriptor, id, classLoaderDisplay, hotSpotSetting,
			nodeProperties, ignoreMethodsTimestamp, commonNameAction);
		this.ids = ids;
		this.status = status;
		this.key = key;
	}

	@Override
	public abstract boolean isActive();

	@Override
	public StatisticsUnit getValueKind()
	{
		return StatisticsUnit.TIME;
	}

	@Override
	public HotSpotType getHotSpotType()
	{
		return HotSpotType.TIMES;
	}

	@Override
	public SelectionFilter createSelectionFilter()
	{
		return new SelectionFilter(key);
	}

	public Set<Long> getIds()
	{
		return ids;
	}

	public ThreadStatus2 getStatus()
	{
		return status;
	}

	public Object getKey()
	{
		return key;
	}

	@Override
	public boolean isMemoryBased()
	{
		return false;
	}	
	
	/**
	 * With times true the result comes from createTimesView, otherwise from createCountView; both
	 * are protected so subclasses can swap the view type while keeping this dispatch.
	 */
	@Override
	public CallTreeNode createView(CallTreeNode2 callTree, ThreadTreeModel threadTree, boolean times)
	{
		return times ? createTimesView(callTree, threadTree) : createCountView(callTree, threadTree);
	}

	protected TimesView createTimesView(CallTreeNode2 callTree, ThreadTreeModel threadTree)
	{
		return new TimesView(callTree, threadTree);
	}

	protected CountView createCountView(CallTreeNode2 callTree, ThreadTreeModel threadTree)
	{
		return new CountView(callTree, threadTree);
	}

	/**
	 * Uses the same flag as createView, so a times view is paired with the times result and a
	 * count view with the count result.
	 */
	@Override
	public Result getResult(ResultProvider results, boolean times)
	{
		return times ? results.getTimesResult() : results.getCountResult();
	}
	
	@Override
	public ValueSelector createValueSelector(MainWindow frame, boolean times)
	{
		// Count mode gets the general CallTreeSettings selector rather than a count-specific one.
		return times ? new TimesValueSelector(frame) : new CallTreeSettings(frame);
	}
	
	@Override
	public TreeCellRenderer createCellRenderer(CallTreeView callTreeView)
	{
		return new CallTreeLegend(callTreeView);
	}

	@Override
	public String getSelfTimesLabel()
	{
		return FrontendMessages.getMessage("hotspot.type.self.times");
	}

	@Override
	public String getTotalTimesLabel()
	{
		return FrontendMessages.getMessage("hotspot.type.total.times");
	}

	@Override
	public String getCountColumnName()
	{
		// hasInvocationCounts from the base class picks "invocations" over "events";
		// getCountAbbreviation makes the same choice, so the header and its abbreviation always
		// agree.
		if (hasInvocationCounts())
			return FrontendMessages.getMessage("invocations.column");
		else
			return FrontendMessages.getMessage("events.column");
	}

	@Override
	public String getCountAbbreviation()
	{
		if (hasInvocationCounts())
			return FrontendMessages.getMessage("invocations.abbreviation");
		else
			return FrontendMessages.getMessage("events.abbreviation");
	}
	
	/**
	 * Adds the thread-selection entry, then the thread-status entry, and only then the base
	 * entries, so these two come first in the list. The ids "threadSelection" and "threadStatus"
	 * match NodeInfoPanel's key constants. The StatusFilter is preset to this node's status and
	 * attached to the status entry.
	 */
	@Override
	public void addParameters(List<ParameterEntry> entries)
	{
		StatusFilter statusFilter = new StatusFilter();
		statusFilter.setStatus(status);
		entries.add(new ParameterEntry(FrontendMessages.getMessage("thread.selection.parameter.label"), "threadSelection",
									   ThreadDisplay.getText(key), ThreadDisplay.getIcon(key)));
		entries.add(new ParameterEntry(FrontendMessages.getMessage("thread.status.parameter.label"), "threadStatus",
									   status.getLabel(), statusFilter));
		super.addParameters(entries);
	}
	
	public abstract TimeBasedNode copy(DefaultMutableTreeNode parent, List<FrameLocation> callTreeKeys, NodeListener listener, AnalysisTree callTree);

	/**
	 * Applies this node's merge config and the context's options to a column value and returns the
	 * same instance, so a caller can write configure(new SomeValue()) in one expression.
	 */
	protected <T extends ColumnValue> T configure(T val)
	{
		val.setMergeConfig(getMergeConfig());
		val.setOptions(getCallTreeContext().getOptions());
		return val;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (!(o instanceof TimeBasedNode))
			return false;
		// Base-class equality must hold first; after that, ids and key are compared by content,
		// while status is compared by reference.
		if (!super.equals(o))
			return false;
		TimeBasedNode node = (TimeBasedNode) o;
		if (!Objects.equals(ids, node.ids))
			return false;
		if (status != node.status)
			return false;
		if (!Objects.equals(key, node.key))
			return false;
		return true;
	}
	
    /**
     * The raw remotePath list is handed to copy unchecked as a List<FrameLocation>.
     */
    @Override
    public AnalysisNodeBase createCopy(DefaultMutableTreeNode parent, List remotePath, NodeListener listener, AnalysisTree callTree)
    {
        return copy(parent, remotePath, listener, callTree);
    }

}
