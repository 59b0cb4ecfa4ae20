/*
 * Shows the selected call tree as a flame graph. compute() loads the tree for the selected item
 * with a no-op request callback and wraps it in a CallSiteLayout. A layout whose tree never
 * reaches a node at depth 2 or deeper with children counts as empty and triggers the
 * not-deep-enough message. Otherwise, applyResult passes the layout to the FlameGraphView2 created
 * by createView. The view context is marked expandable and collapsible.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.ShortcutMenu;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.async.hotspots.CallSiteLayout;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.flamegraph.FlameGraphView2;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.sections.AbstractSection;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public class FlameGraphAction extends NodeAction {

	public static final KeyStroke FLAME_GRAPH_KEY = 
		KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.ALT_DOWN_MASK | ShortcutMenu.menuShortcutMask);
	private FrontendContext frontend;

	public FlameGraphAction(FrontendContext frontend) {
		super();
		this.frontend = frontend;
		super.setName4(CommonMessages.getString("show.flame.graph.action"));
		putValue(ACCELERATOR_KEY, FLAME_GRAPH_KEY);
		putValue(SHORT_DESCRIPTION, CommonMessages.getString("show.flame.graph.description"));
	}
	
	protected CallSiteLayout createFlameGraph(TreeNodeItem item) {
		// The empty callback leaves the tracking request exactly as the item builds it.
		CallTreeNode2 n = item.loadTree(((FrontendContext)getModel2().getFrontendContext()).getConnection(), tr -> {});
		
		return new CallSiteLayout(n, item, this.frontend);
	}

	protected boolean isTooShallowObject(CallSiteLayout result) {
		// Starts at depth 0 for the root; the layout is empty when no qualifying deep node exists.
		return !hasDeepNode(result.getTree(), 0);
	}
	
	// true if some node below the second level still has children
	private boolean hasDeepNode(Tree me, int depth) {
		// For example, with root→a→b→c, node b sits at depth 2 and has child c, so the result is
		// true. With root→a→b alone, b has no children, so the result is false and the graph
		// counts as too shallow.
		if ((depth > 1) && (me.getChildCount() > 0)) {
			return true;
		}
		// Depth-first search that stops at the first match, so large trees with an early deep
		// branch are not fully walked.
		for (Tree child: me) {
			if (hasDeepNode(child, depth + 1)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected String getAlertMessage() {
		return CommonMessages.getString("call.tree.not.deep.enough.message");
	}

	protected FlameGraphView2 createFlameGraphView(AbstractSection pp, TreeNodeItem item) {
		return new FlameGraphView2(pp, item, this);
	}

	protected void showFlameGraph(FlameGraphView2 view, CallSiteLayout result, TreeNodeItem item, boolean updateView) {
		view.showGraph(result, item, updateView);
	}

	@Override
    protected NodeScope getNodeMode() {
		return NodeScope.SELF;
	}

	@Override
	public boolean isEnabledFor() {
		// Returns false unconditionally for this action.
		return false;
	}

	@Override
	protected void configure(ActionContext viewInfo) {
		super.configure(viewInfo);
		viewInfo.setExpandable(true);
		viewInfo.setCollapsible(true);
	}

	@Override
	protected void applyResult(ViewPanel view, Object result, TreeNodeItem item, boolean updateView) {
		// The casts hold because compute() returns a CallSiteLayout and createView builds a
		// FlameGraphView2.
		showFlameGraph((FlameGraphView2)view, (CallSiteLayout)result, item, updateView);
	}

	@Override
	protected ViewPanel createView(AbstractSection pp, TreeNodeItem item) {
		return createFlameGraphView(pp, item);
	}

	@Override
	protected boolean isEmptyResult(Object result) {
		return isTooShallowObject((CallSiteLayout)result);
	}

	@Override
	protected Object compute(TreeNodeItem item) {
		return createFlameGraph(item);
	}
}
