/*
 * Configures a call tree view showing merged backtraces for a summary node, with a
 * MergedBacktraceView as its header. The header's summation mode drives several choices: in SELF
 * mode nodes resolve to the summary node's next node, the selection weight is 1 instead of 0, and
 * requests are built with the summation flag set. Nodes whose seed equals TreeSummarizer.SEED are
 * marked with an analysis icon or the payload icon. Only first-level nodes pass filterNode, and
 * expanding all is disabled.
 */
package com.zendeno.frontend.async.hotspots;

import com.zendeno.core.alloctree.LimitedAllocTreeRequest;
import com.zendeno.core.alloctree.TreeViewRequest;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.tree.NodeHolder;
import com.zendeno.core.tree.TreeSummarizer;
import com.zendeno.core.tree.ViewedNode;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.DetailProvider;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.analysis.views.AllocationsView;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.PayloadIcon;
import com.zendeno.frontend.calltree2.SummationMode;

import java.util.List;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class BacktraceTreeView extends CollapseViewBase {
	public BacktraceTreeView(AbstractSection settings, TreeNodeItem data, NodeAction treeView) {
		super(settings, data, treeView);
		init(CommonMessages.getString("backtraces.view.title"));
	}

	/**
	 * Creates the header, passing the owner as the frontend context and this view as the header's
	 * owner.
	 */
	protected MergedBacktraceView isSingleThreadView() {
		return new MergedBacktraceView((FrontendContext) getOwner(), getCallTreeView(), this);
	}

	@Override
	public boolean filterNode(CallTreeNode node) {
		return node.isFirstLevel();
	}

	/**
	 * In SELF mode the summary node is skipped and its next node is resolved; otherwise the node
	 * itself is resolved.
	 */
	protected CallTreeNode2 resolveSummaryNode(TreeSummarizer.SummaryNode node) {
		if (createCallbackFilter()) {
			return super.resolveNode(node.getNext());
		}
		return super.resolveNode(node);
	}

	/**
	 * Casts the tree to the MergedBacktraceView that createTree supplies and reads its current
	 * selection, so the result follows the user's mode choice.
	 */
	private boolean createCallbackFilter() {
		return ((MergedBacktraceView) getTree()).getSummationMode() == SummationMode.SELF;
	}

	@Override
	public DetailProvider getNodeInfo(DefaultMutableTreeNode node) {
		return null;
	}

	@Override
	public TreeViewRequest createRequest(AllocationsView settings, List markerTypes) {
		LimitedAllocTreeRequest req = createLimitedRequest(settings);
		CallTreeNode2 callbackContext = findRootNode(settings, req);
		if (callbackContext != null) {
			return createCallTreeBuilder().buildRequest(req, markerTypes, callbackContext, getAnalysis().getAnalysisSettings().getSortOrder(), createCallbackFilter(), createFilterSpec());
		}
		return null;
	}

	@Override
	protected boolean isCallTreeOnly() {
		return true;
	}

	@Override
	public Icon getNodeIcon(CallTreeNode node) {
		// For a seeded node the icon is looked up by the root's label, falling back to PayloadIcon
		// when the analysis has none for it.
		if (isSpecialNode(node.getTree())) {
			String callback = ((TreeSummarizer.SummaryNode) getRoot()).getLabel();
			Icon analysisIcon = getAnalysis().getIcon(callback);
			if (analysisIcon != null) {
				return analysisIcon;
			}
			return PayloadIcon.INSTANCE;
		}
		return super.getNodeIcon(node);
	}

	@Override
	public String getViewTitle(boolean detailed) {
		// Detailed titles name the root's label through the analysis, or use the default title
		// when the root has no label; short titles are the analysis title.
		if (detailed) {
			String label = ((TreeSummarizer.SummaryNode) getRoot()).getLabel();
			if (label != null) {
				return getAnalysis().getDisplayName(label);
			}
			return super.getViewTitle(true);
		}
		return getAnalysis().getTitle();
	}

	@Override
	public boolean canExpandAll() {
		return false;
	}

	@Override
	public void collectIcons(DefaultMutableTreeNode node, Set icons) {
		super.collectIcons(node, icons);
		// Seeded nodes add the payload icon to the set, even when getNodeIcon shows an analysis
		// icon for them.
		if (node instanceof CallTreeNode) {
			CallTreeNode metadata = (CallTreeNode) node;
			if (isSpecialNode(metadata.getTree())) {
				icons.add(PayloadIcon.INSTANCE);
			}
		}
	}

	@Override
	public float getSelectionWeight(CallTreeNode node) {
		return createCallbackFilter() ? 1 : 0;
	}

	private boolean isSpecialNode(CallTreeNode2 node1) {
		return node1 != null && node1.getSeed() == TreeSummarizer.SEED;
	}

	@Override
	public boolean isMergedView() {
		return true;
	}

	@Override
	protected CallTreeNode2 resolveNode(ViewedNode node) {
		return resolveSummaryNode((TreeSummarizer.SummaryNode) node);
	}

	@Override
	protected CallTreeNode2 resolveNode(NodeHolder node) {
		return resolveSummaryNode((TreeSummarizer.SummaryNode) node);
	}

	@Override
	protected BacktraceSubview createTree() {
		return isSingleThreadView();
	}
}
