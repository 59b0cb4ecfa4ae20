/*
 * Opens the bytecode display for the lead selected node. The last path component is taken as a
 * BaseTreeNode, and its data, method info, tree model and value type are passed with the owning
 * view's holder to the application instance.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.classbrowser.Icons;
import com.zendeno.frontend.calltree.legend.AbstractCallTreeView;
import com.zendeno.frontend.calltree.legend.BaseTreeNode;

import javax.swing.Action;
import javax.swing.tree.TreePath;

public class ShowBytecodeAction extends AbstractTreeAction {

    private AbstractCallTreeView treeOwner;

    public ShowBytecodeAction(AbstractCallTreeView treeOwner) {
        this.treeOwner = treeOwner;
        setActionName(Messages.getString("show.bytecode.action"));
        putValue(Action.SHORT_DESCRIPTION, com.zendeno.frontend.menu.Messages.getString(
                "show.bytecode.node.description"));
        putValue(Action.SMALL_ICON, Icons.BYTECODE_ICON);
        // Stays disabled after construction; enabling it is left to the code that owns the action.
        setEnabled(false);
    }

    @Override
    public void performOnPath(TreePath treePath) {
        // The cast requires every node in this tree to be a BaseTreeNode; with several nodes
        // selected only the lead one is shown.
        BaseTreeNode treeNode = (BaseTreeNode) treePath.getLastPathComponent();
        FrontendApplication.getInstance().showEntryBytecode(treeOwner.getViewHolder(), treeNode.getNodeData(),
                treeNode.getMethodInfo(), treeNode.getTreeModel(), treeNode.getValueType());
    }
}
