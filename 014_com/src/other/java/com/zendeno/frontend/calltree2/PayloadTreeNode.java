/*
 * A call tree node for a probe payload; its description, time and event count all come from a
 * BasePayloadInfo. Through the CallTreeModel it reaches the view, whose settings decide the label
 * header, whether the percent appears as text, and whether time or count drives percentages. In
 * tree map mode with node icons hidden, each node also records its time as weight and its path
 * depth. The tooltip lists time, calls and depth.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.Dimens;
import com.welneria.framework.gui.treemap.TreeMapValue;
import com.welneria.framework.html.HtmlHelper;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.core.recording.ThreadStatus2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.widgets.ValueFormatter;
import com.zendeno.frontend.ui.widgets.nodes.GroupNode;
import com.zendeno.frontend.ui.widgets.tree.PercentageAware;
import com.zendeno.frontend.calltree.TimedNode;
import com.zendeno.frontend.views.trees.common.ProfilerView;
import com.zendeno.view.CallTreeSettings;
import com.zendeno.view.PercentageBarSettings;
import com.zendeno.view.config.option.PercentageBase;

import java.util.Map;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

public class PayloadTreeNode extends TimedNode implements PercentageAware {
	private BasePayloadInfo payloadInfo;
	private CallTreeModel treeModel;

	/**
	 * Both fields are set before initialize runs. Only top-level nodes take their time as the tree
	 * map weight.
	 */
	public PayloadTreeNode(CallTreeModel treeModel, BasePayloadInfo description) {
		this.treeModel = treeModel;
		payloadInfo = description;
		initialize();
		
		if (isTopLevel()) {
			getTreeMapInfo().weight = getTime();
		}
	}

	public BasePayloadInfo buildDescription() {
		return payloadInfo;
	}

	/**
	 * Fires nodeChanged only when a description was cached, so repeated calls send no further
	 * events.
	 */
	@Override
	public void invalidateDescription() {
		boolean oldValue = description != null;
		description = null;
		if (oldValue)
			treeModel.nodeChanged(this);
	}

	/**
	 * The time is read for the view's current time status, so the same node can report different
	 * times as that status changes.
	 */
	@Override
	public long getTime() {
		ThreadStatus2 ts = getCountStatistics();
		long time = payloadInfo.getTime(ts.getStatus());
		return time;
	}

	@Override
	public int getCount() {
		return payloadInfo.getCount();
	}

	@Override
	public String getLabelText() {
		return payloadInfo.getDescription();
	}

	@Override
	protected String formatLabel(String label) {
		return treeModel.getView().decorateLabel(label, this);
	}

	/**
	 * With node icons hidden, the percent goes into the text. Time follows only when the settings
	 * show time and the view has a data column, with "- " separating it from any earlier text.
	 */
	@Override
	protected void appendHeader(StringBuilder b) {
		if (!treeModel.getView().showTreeNodeIcons()) {
			b.append(getPercentText()).append("% ");
		}

		CallTreeSettings tableSpec = getInfo();
		if (tableSpec.isShowTime() && treeModel.getView().hasDataColumn()) {
			if (b.length() > 0)
				b.append("- ");
			ValueFormatter.appendTimeValue(getTime(), getCount(), b, tableSpec);
		}
	}

	@Override
	protected void appendDetails(StringBuilder b) {
		if (getInfo().isShowInvocationCount()) {
			if (b.length() > 0)
				b.append("- ");
			b.append(FrontendApplication.formatNumber(getCount())).append(" evt. ");
		}
	}

	private CallTreeSettings getInfo() {
		return (CallTreeSettings) treeModel.getView().getTableSpec();
	}

	private ThreadStatus2 getCountStatistics() {
		return ((ProfilerView) treeModel.getView()).getTimeStatus();
	}

	/**
	 * Under a PARENT base, divides this node's value by the nearest payload or root ancestor,
	 * skipping one grouping node; otherwise it divides by the root's subtree total. Example: 250
	 * of 1000 gives round(250000/1000) = 250, and /10 gives 25.0; 1 of 3 gives round(333.3) = 333,
	 * so 33.3. A zero or equal parent value gives 100, which also covers a PARENT base whose
	 * parent is neither kind.
	 */
	public float getPercent() {
		float percent;
		long parent = 0;
		PercentageBarSettings tableSpec = getInfo();
		if (tableSpec != null && tableSpec.getPercentageBase() == PercentageBase.PARENT) {
			MutableTreeNode p = this.parent;
			// skip an intermediate grouping node
			if (p instanceof GroupNode)
				p = (MutableTreeNode) p.getParent();

			if (p instanceof PayloadTreeNode) {
				parent = ((PayloadTreeNode) p).getValue();
			} else if (p instanceof RootTreeNode) {
				parent = ((RootTreeNode) p).getSubtreeTotal();
			}
		} else {
			RootTreeNode root = (RootTreeNode) treeModel.getRoot();
			parent = root.getSubtreeTotal();
		}
		long thisValue = getValue();
		if (parent == 0 || parent == thisValue)
			percent = 100;
		else
			percent = Math.min(100, (float) Math.round((thisValue) * 1000f / parent) / 10);
		return percent;
	}

	/**
	 * Time when the view has a data column, otherwise the event count. Both the percent and the
	 * bar use this value.
	 */
	private long getValue() {
		long thisValue = treeModel.getView().hasDataColumn() ? getTime() : getCount();
		return thisValue;
	}

	/**
	 * Replaces the dot with Dimens.DECIMAL_SEPARATOR; with ',' as the separator, 25.0 becomes
	 * "25,0".
	 */
	private String getPercentText() {
		return String.valueOf(getPercent()).replace('.', Dimens.DECIMAL_SEPARATOR);
	}

	/**
	 * On top of the inherited properties, adds the percent text only when node icons are hidden,
	 * and a deferred flag only for deferred payloads.
	 */
	@Override
	public void putProperties(Map<String, String> p) {
		super.putProperties(p);

		if (!treeModel.getView().showTreeNodeIcons())
			p.put("percent", getPercentText());
		if (payloadInfo.isDeferred())
			p.put("deferred", "true");
	}

	/**
	 * Returns false while treeModel is null; otherwise true only in tree map mode with node icons
	 * hidden.
	 */
	@Override
	protected boolean isTopLevel() {
		return treeModel != null && !treeModel.getView().showTreeNodeIcons() && treeModel.isTreeMap();
	}

	/**
	 * Depth is recomputed on each reparenting as path length minus one. A node under a child of
	 * the root has the path [root, child, node], so its depth is 2.
	 */
	@Override
	public void setParent(MutableTreeNode parent) {
		super.setParent(parent);
		
		if (isTopLevel()) {
			getTreeMapInfo().depth = new TreeMapValue(getPath().length - 1);
		}
	}
	
	@Override
	public String getDescription() {
		return payloadInfo.getDescription();
	}

	/**
	 * Builds HTML: the escaped label in bold, then the time part from appendHeader, then the calls
	 * when invocation counts are shown, then the depth in levels.
	 */
	@Override
	public String getTooltipText() {
		StringBuilder b = new StringBuilder();
		b.append("<html><b>").append(HtmlHelper.escape(getLabelText())).append("</b>");
		b.append("<br>").append("Time: ");
		appendHeader(b);
		if (getInfo().isShowInvocationCount()) {
			b.append("<br>").append("Calls: ");
			b.append(FrontendApplication.formatNumber(getCount()));
		}
		b.append("<br>").append("Depth: ");
		// If reading the depth throws, the node's path and the stack trace go to standard error,
		// and the tooltip still ends with " levels".
		try {
			b.append((int) getTreeMapInfo().depth.getValue());
		} catch (Exception e) {
			System.err.println(new TreePath(getPath()));
			e.printStackTrace();
		}
		b.append(" levels");
		return b.toString();
	}
}
