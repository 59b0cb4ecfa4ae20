/*
 * Tree action that merges every occurrence of the selected node's method into one cumulated tree
 * of outgoing calls. The loaded tree is passed to TreeMerger together with the method id taken
 * from the selected node's underlying tree. The cumulative flag is returned by getWindowManager,
 * which TreeAction.configure feeds to setSortable. Cumulative instances therefore get a sortable
 * view, and non-cumulative ones do not.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.ShortcutMenu;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.tree.NodeHolder;
import com.zendeno.core.tree.TreeMerger;
import com.zendeno.frontend.async.hotspots.CumulatedOutgoingView;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.sections.AbstractSection;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public class CumulatedOutgoingAction extends TreeAction {

	public static final KeyStroke CALCULATE_OUTGOING_KEY = 
		KeyStroke.getKeyStroke(KeyEvent.VK_G, KeyEvent.ALT_DOWN_MASK | ShortcutMenu.menuShortcutMask);

	/**
	 * Fixed at construction; the no-argument constructor sets it to true.
	 */
	private boolean cumulative;

	public CumulatedOutgoingAction() {
		this(true);
	}
	
	public CumulatedOutgoingAction(boolean cumulative) {
		super();
		this.cumulative = cumulative;
		super.setName4(CommonMessages.getString("calculate.cumulated.outgoing.calls.action"));
		putValue(ACCELERATOR_KEY, CALCULATE_OUTGOING_KEY);
		putValue(SHORT_DESCRIPTION, CommonMessages.getString("calculate.cumulated.outgoing.calls.description"));
	}
	
	protected TreeMerger.MergeResult computeCalls(CallTreeNode2 n, TreeNodeItem item) {
		CallTreeNode2 deepTree = ((CallTreeNode)item.getTreeNode()).getTree();
		// The last two arguments are true when the item is not selectable and whether the item has
		// children, the same pattern as the other tree actions.
		return new TreeMerger().merge(n, deepTree.getMethodId(), 
				!item.isSelectable(), item.hasChildren());
	}

	protected boolean isEmptyResultObject(TreeMerger.MergeResult result) {
		// Returns false for every result, so no merge result counts as empty in this action.
		return false;
	}

	@Override
	protected String getAlertMessage() {
		return CommonMessages.getString("no.occurrences.of.method.found.message");
	}

	protected CumulatedOutgoingView createOutgoingView(AbstractSection pp, TreeNodeItem item) {
		return new CumulatedOutgoingView(pp, item, this);
	}

	@Override
    protected NodeScope getNodeMode() {
		return NodeScope.NONE;
	}

	@Override
	public boolean getWindowManager() {
		// Overrides the TreeAction hook whose value becomes the sortable flag of the view's
		// ActionContext.
		return this.cumulative;
	}

	@Override
	protected NodeHolder buildResult(CallTreeNode2 n, TreeNodeItem treeItem) {
		return computeCalls(n, treeItem);
	}

	@Override
	protected ViewPanel createView(AbstractSection pp, TreeNodeItem item) {
		return createOutgoingView(pp, item);
	}

	@Override
	protected boolean isEmptyResult(Object result) {
		return isEmptyResultObject((TreeMerger.MergeResult)result);
	}
}
