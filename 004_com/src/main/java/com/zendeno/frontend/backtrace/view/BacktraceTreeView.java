/*
 * Shows merged back traces for a call site as a tree whose numbers depend on the summation mode
 * chosen in its SummationPanel. The toCallTree overloads all end in the CallSite version, which
 * builds from the call site's source in self mode and from the call site itself in total mode.
 * buildAggregation looks up a call tree for the analysis view and passes the merge option and the
 * self-time flag to an analysis builder. Nodes whose call tree has
 * CallTreeTransformer.SPECIAL_KIND get a payload icon, both as the node accessory and in the
 * visuals set.
 */
package com.zendeno.frontend.backtrace.view;

import com.zendeno.core.calltree.CallTreeBase;
import com.zendeno.core.analysis.CallTreeItem;
import com.zendeno.core.calltree.CallTreeTransformer;
import com.zendeno.core.calltree.CallTreeTransformer.CallSite;
import com.zendeno.core.config.profiling.aggregation.AggregationResult;
import com.zendeno.core.config.profiling.aggregation.AggregationSource;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.NodeInfo;
import com.zendeno.frontend.views.ViewContext;
import com.zendeno.frontend.actions3.AllocationsView;
import com.zendeno.frontend.views.analysis.backtrace.nodes.AnalysisView;
import com.zendeno.frontend.actions3.NodeModel;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.PayloadNodeIconRenderer;
import com.zendeno.frontend.views.analysis.calltree.SummationMode;

import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class BacktraceTreeView extends TreeView
{
	public BacktraceTreeView(ViewContext context, AnalysisView node, NodeModel model)
	{
		super(context, node, model);
		setTitle(FrontendMessages.getMessage("backtraces.view.title"));
	}

	protected SummationPanel createSummationPanel()
	{
		// The view passes itself as the panel's tree view, so the panel's combo can later trigger
		// a refresh of this view.
		return new SummationPanel((MainWindow)getWindow(), getTreeSettings(), this);
	}

	@Override
	public boolean isExpandableNode(CallTreeNode node)
	{
		// A node is expandable exactly when it already has children.
		return node.hasChildren();
	}

	/**
	 * The mode is read from the combo on every call, so a changed selection takes effect the next
	 * time a tree is built. Calls through super go to TreeView's overloads, not back into the
	 * overrides below.
	 */
	protected CallTreeNode2 toCallTree(CallSite callSite)
	{
		return isSelfTime() ? super.toCallTree(callSite.getSource()) : super.toCallTree(callSite);
	}

	private boolean isSelfTime()
	{
		// The cast needs getPanel to return a SummationPanel, which createTreeView creates; any
		// other panel type throws ClassCastException.
		return ((SummationPanel)getPanel()).getSummationMode() == SummationMode.SELF;
	}

	@Override
	public NodeInfo getNodeInfo(DefaultMutableTreeNode node)
	{
		return null;
	}

	@Override
	public AggregationResult buildAggregation(AllocationsView analysisView, List targetNodes)
	{
		AggregationSource source = toAggregationSource(analysisView);
		CallTreeNode2 callTree = findCallTree(analysisView, source);

		if (callTree != null) {
			// The merge flag comes from the label provider's options, and the self flag from the
			// summation combo.
			return createAnalysisBuilder().buildAggregation(source, targetNodes, callTree, getLabelProvider().getOptions().isMergeEnabled(), isSelfTime(), createStackOptions());
		}

		// Null means no call tree was found for this analysis view.
		return null;
	}

	@Override
	protected boolean updateActionsEnabled()
	{
		return true;
	}

	@Override
	public Icon getNodeAccessory(CallTreeNode node)
	{
		if (isSpecialNode(node.getCallTree()))
		{
			// The icon is keyed by the current item's name, not by the node passed in; a missing
			// icon falls back to the default payload icon.
			CallSite callSite = (CallSite)getCurrentItem();
			String name = callSite.getName();
			Icon icon = getLabelProvider().getIcon(name);
			return icon != null ? icon : PayloadNodeIconRenderer.defaultIcon;
		}

		return super.getNodeAccessory(node);
	}

	@Override
	public String getEmptyMessage(boolean forSelection)
	{
		// Selection with a named call site gives that name's label, an unnamed one gives the
		// superclass text, and the non-selection case gives the default label.
		if (forSelection)
		{
			CallSite callSite = (CallSite)getCurrentItem();
			String name = callSite.getName();

			if (name != null)
				return getLabelProvider().getLabel(name);
			else
				return super.getEmptyMessage(true);
		}
		else
			return getLabelProvider().getDefaultLabel();
	}

	@Override
	public boolean isNotAggregated()
	{
		return false;
	}

	@Override
	public void onNodeSet(DefaultMutableTreeNode node, Set visuals)
	{
		super.onNodeSet(node, visuals);

		// The special icon is added after the superclass has filled the set, and only for
		// CallTreeNode instances of the special kind.
		if (node instanceof CallTreeNode && isSpecialNode(((CallTreeNode)node).getCallTree()))
			visuals.add(PayloadNodeIconRenderer.defaultIcon);
	}

	@Override
	public float getNodeWeight(CallTreeNode node)
	{
		// Self mode gives every node weight 1, total mode gives weight 0.
		return isSelfTime() ? 1f : 0;
	}

	private boolean isSpecialNode(CallTreeNode2 callTree)
	{
		return callTree != null && callTree.getKind() == CallTreeTransformer.SPECIAL_KIND;
	}

	@Override
	public boolean isFilterEnabled()
	{
		return true;
	}

	@Override
	protected CallTreeNode2 toCallTree(CallTreeItem callTreeItem)
	{
		// The cast makes overload resolution pick toCallTree(CallSite), so this does not call
		// itself; any other item type throws ClassCastException.
		return toCallTree((CallSite)callTreeItem);
	}

	@Override
	protected CallTreeNode2 toCallTree(CallTreeBase source)
	{
		// Same as the CallTreeItem overload: the cast routes to the CallSite version.
		return toCallTree((CallSite)source);
	}

	@Override
	protected TitledNodePanel createTreeView()
	{
		return createSummationPanel();
	}
}
