/*
 * Tree action that collapses recursions below the selected call tree node. The tree is loaded
 * through TreeAction, and buildResult then hands it to a ClusterTreeBuilder seeded with the
 * selected node's method id and indent. A result with zero nodes counts as empty and is paired
 * with a no-recursions message. The action refuses to run while a view filter is set, and it gives
 * its view an expandable context.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.ShortcutMenu;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.tree.ClusterTreeBuilder;
import com.zendeno.core.tree.NodeHolder;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.async.hotspots.CollapsedRecursionsView;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.sections.AbstractSection;

import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public class CollapseRecursionsAction extends TreeAction {

	public static final KeyStroke COLLAPSE_RECURSIONS_KEY = 
		KeyStroke.getKeyStroke(KeyEvent.VK_L, KeyEvent.ALT_DOWN_MASK | ShortcutMenu.menuShortcutMask);

	public CollapseRecursionsAction() {
		super();
		super.setName4(CommonMessages.getString("collapse.recursions.action"));
		putValue(ACCELERATOR_KEY, COLLAPSE_RECURSIONS_KEY);
		putValue(SHORT_DESCRIPTION, CommonMessages.getString("collapse.recursions.description"));
	}
	
	protected ClusterTreeBuilder.TreeResult computeRecursions(CallTreeNode2 n, TreeNodeItem item) {
		CallTreeNode deepTree = (CallTreeNode)item.getTreeNode();
		// A node without method info falls back to id 0 instead of failing, so the builder
		// receives 0 as the method id.
		long methodId = deepTree.getMethodInfo() != null ? deepTree.getMethodInfo().getId() : 0L;
		// The builder gets true when the item is not selectable, plus whether the item has
		// children.
		return new ClusterTreeBuilder().buildTree(n, methodId, deepTree.getIndent(), 
				!item.isSelectable(), item.hasChildren());
	}

	@Override
	protected void configure(ActionContext viewInfo) {
		super.configure(viewInfo);
		viewInfo.setExpandable(true);
	}
	
	protected boolean isEmptyResultObject(ClusterTreeBuilder.TreeResult result) {
		// For example, a selection with no recursive calls yields a node count of 0, and that is
		// reported as empty.
		return result.getNodeCount() == 0;
	}

	@Override
	protected String getAlertMessage() {
		return CommonMessages.getString("no.recursions.found.in.selection.message");
	}

	protected CollapsedRecursionsView createRecursionsView(AbstractSection pp, TreeNodeItem item) {
		return new CollapsedRecursionsView(pp, item, this);
	}

	@Override
    protected NodeScope getNodeMode() {
		return NodeScope.PARENT;
	}

	@Override
	public boolean canRun(TreeNodeItem item) {
		// A non-empty label is taken as an active view filter. The user is warned and false is
		// returned before the superclass checks ever run.
		if (!item.getLabel().isEmpty()) {
			DialogUtil.showMessage(getModel2(), CommonMessages.getString("remove.view.filter.alert"), 
				CommonMessages.getText("remove.view.filter.recursions.message", ""
						+ "The collapsed recursion analysis can not be calculated when a view filter is set.\n\n"
						+ "Please remove the view filter and invoke the action again."), 
				JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return super.canRun(item);
	}

	@Override
	protected NodeHolder buildResult(CallTreeNode2 n, TreeNodeItem item) {
		return computeRecursions(n, item);
	}

	@Override
	protected ViewPanel createView(AbstractSection pp, TreeNodeItem item) {
		return createRecursionsView(pp, item);
	}

	@Override
	protected boolean isEmptyResult(Object result) {
		// Relies on results coming from buildResult here, which only produces TreeResult values.
		return isEmptyResultObject((ClusterTreeBuilder.TreeResult)result);
	}
}
