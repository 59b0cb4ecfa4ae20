/*
 * A call-tree node that wraps a payload record and reads its time and count for the run state
 * selected in the owner's view, falling back to RUNNING when none is selected. It builds its label
 * from a percentage, a time and an event count, each depending on the view and display settings.
 * The percentage is taken against either the parent's value or a summary node's value. The owning
 * MethodTreeModel supplies the view and is told when a cached label is dropped.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.format.Numbers;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.RunState;
import com.zendeno.config.display.DisplayConfig;
import com.zendeno.config.display.TreeDisplayConfig;
import com.zendeno.config.display.options.PercentageBase;
import com.zendeno.core.probe.values.ProbeValueScope;
import com.zendeno.frontend.common.tree.ValueFormat;
import com.zendeno.frontend.common.tree.grouping.PayloadGroupNode;
import com.zendeno.frontend.common.tree.nodes.SpecialNode;
import com.zendeno.frontend.common.tree.nodes.TimedTreeNode;
import com.zendeno.frontend.common.tree.units.DataType;
import com.zendeno.frontend.probes.views.calltree.ProbeTreeView;

import java.util.Map;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public class PayloadNode extends TimedTreeNode implements SpecialNode, TreeNodeName
{
	private BasePayloadInfo payload;
	private MethodTreeModel owner;

	// true if no ancestor of the node has a recorded time
	public static boolean hasNoTimedAncestor(TreeNode node) {
		// The walk starts at the parent, so the node's own time is not checked; ancestors that are
		// neither PayloadNode nor MethodTreeNode are passed over.
		TreeNode n = node.getParent();
		while (n != null) {
			if (n instanceof PayloadNode) {
				if (((PayloadNode) n).getTime() > 0)
					return false;
			} else if (n instanceof MethodTreeNode) {
				if (((MethodTreeNode) n).getTime() > 0)
					return false;
			}
			n = n.getParent();
		}
		return true;
	}

	public PayloadNode(MethodTreeModel owner, BasePayloadInfo payload) {
		this.owner = owner;
		this.payload = payload;
	}
	
	/**
	 * @see com.zendeno.frontend.common.tree.nodes.SpecialNode#isSpecial()
	 */
	@Override
	public boolean isSpecial() {
		return false;
	}
	
	@Override
	public String getNodeName() {
		return getDescription();
	}
	
	public BasePayloadInfo getPayload() {
		return payload;
	}

	@Override
	public void clearCachedLabel() {
		boolean changed = cachedLabel != null;
		cachedLabel = null;
		// The owner is notified only if a label was actually cached, so repeated clears fire no
		// extra change events.
		if (changed) {
			owner.nodeChanged(this);
		}
	}

	@Override
	public long getTime() {
		// Values are looked up for the currently selected run state on every call, so changing the
		// selection changes the result without rebuilding the node.
		return payload.getTime(getRunState());
	}

	@Override
	public int getCount() {
		return payload.getCount(getRunState());
	}

	@Override
	public String getDescription() {
		return payload.getDescription();
	}
	
	@Override
	protected String toStyledText(String s) {
		return getViewModel().getLabelText(s, this);
	}

	private CallTreeView getViewModel() {
		return owner.getView();
	}
	
	@Override
	protected void appendPrimary(StringBuilder sb) {
		// When the view's isEnabledForTree is false, the percentage is written at the front of the
		// label.
		if (!getViewModel().isEnabledForTree()) {
			sb.append(ValueFormat.formatPercent(getPercent()));
			sb.append("% ");
		}
		
		TreeDisplayConfig dm = getDisplayModel();
		long time = getTime();
		// Zero time gives no time part, even when the time and average columns are enabled.
		if (dm.isTimeShown() && getViewModel().isAverageColumnShown() && time > 0) {
			// The separator is added only when a percentage already precedes it.
			if (!sb.isEmpty()) {
				sb.append("- ");
			}
			ValueFormat.appendTime(time, getCount(), sb, dm, getViewModel().getDataType(), getViewModel().getFilterValue());
		}
	}
	
	@Override
	protected void appendSecondary(StringBuilder sb) {
		if (getDisplayModel().isEventCountShown()) {
			if (!sb.isEmpty()) {
				sb.append("- ");
			}
			sb.append(Numbers.format(getCount()));
			sb.append(" evt. ");
		}
	}

	private TreeDisplayConfig getDisplayModel() {
		return (TreeDisplayConfig) getViewModel().getDisplayConfig();
	}
	
	private RunState getRunState() {
		RunState result = getCallTreeModel().getSelectedRunState();
		// A null selected run state falls back to RUNNING.
		if (result != null) {
			return result;
		} else {
			return ProbeValueScope.RUNNING;
		}
	}

	private ProbeTreeView getCallTreeModel() {
		return (ProbeTreeView) getViewModel();
	}

	public float getPercent() {
		DisplayConfig dm = getDisplayModel();

		long max;
		// In PARENT mode a PayloadGroupNode parent is skipped to reach the grandparent; any other
		// parent type leaves max at 0, which gives 100 below.
		if (dm != null && dm.getPercentageBase() == PercentageBase.PARENT) {
			MutableTreeNode parent = this.parent;
			if (parent instanceof PayloadGroupNode) {
				parent = (MutableTreeNode) parent.getParent();
			}
			if (parent instanceof PayloadNode) {
				max = ((PayloadNode) parent).getBaseValue();
			} else if (parent instanceof MethodTreeNode) {
				max = ((MethodTreeNode) parent).getBaseValue();
			} else {
				max = 0;
			}
		} else {
			MethodTreeNode summaryNode = getSummaryNode();
			// Outside PARENT mode, a node directly under a group node always reports 0.
			if (getParent() instanceof PayloadGroupNode) {
				return 0;
			} else if (getTime() == 0 && hasNoTimedAncestor(this)) {
				max = summaryNode.getBaseCount();
			} else {
				max = summaryNode.getBaseValue();
			}
		}
		
		long value = getBaseValue();
		
		float result;
		// A zero max gives 100 instead of dividing by zero. For example, value 333 and max 1000
		// give round(333.0) / 10 = 33.3, and a value above max is capped at 100.
		if (max == 0 || max == value)
			result = 100;
		else
			result = Math.min(100, 1f*Math.round(1000f * value / max) / 10);
		
		return result;
	}
	
	private MethodTreeNode getSummaryNode() {
		// Only when the view uses parent summaries and the parent is a MethodTreeNode is the
		// parent's summary node used; otherwise the root is cast to MethodTreeNode.
		if (getViewModel().usesParentSummary()) {
			if (getParent() instanceof MethodTreeNode) {
				return ((MethodTreeNode) getParent()).getSummaryNode();
			}
		}
		return (MethodTreeNode) owner.getRoot();
	}

	// time when the average column is shown, otherwise the event count
	private long getBaseValue() {
		long value;
		if (getViewModel().isAverageColumnShown()) {
			value = getTime();
			// In lazily loaded views, a node with no time on itself or any ancestor falls back to
			// its count.
			if (value == 0 && getViewModel().isLazyLoaded() && hasNoTimedAncestor(this)) {
				value = getCount();
			}
		} else {
			value = getCount();
		}
		return value;
	}
	
	@Override
	protected String getTimeAttributeName() {
		// For SIZE data, the time value is exported under the name allocationBytes.
		return getViewModel().getDataType() == DataType.SIZE ? "allocationBytes" : super.getTimeAttributeName();
	}
	
	@Override
	public void putAttributes(Map<String, String> wholeVM) {
		super.putAttributes(wholeVM);
		if (!getViewModel().isEnabledForTree()) {
			float percent = getPercent();
			// A zero percentage is left out of the attributes.
			if (percent > 0) {
				wholeVM.put("percent", ValueFormat.formatPercent(percent));
			}
		}
		if (payload.isDeferred()) {
			wholeVM.put("deferred", "true");
		}
	}
	
	@Override
	protected boolean hidesTime() {
		return getCallTreeModel().isTimeHidden();
	}
}
