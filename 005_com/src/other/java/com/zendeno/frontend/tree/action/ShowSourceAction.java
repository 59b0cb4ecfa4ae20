/*
 * Opens the source display for the lead selected node through the application instance, bound to
 * F4 with no modifier. findSourceNode first checks whether the node is a lambda proxy class (its
 * class name contains $$Lambda) with a single lambda$ method child. If so, the child is opened
 * instead, so the source shown is the lambda body rather than the proxy class.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.Messages;
import com.zendeno.frontend.classbrowser.Icons;
import com.zendeno.frontend.calltree.legend.AbstractCallTreeView;
import com.zendeno.frontend.calltree.legend.BaseTreeNode;

import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ShowSourceAction extends AbstractTreeAction {

    public static final KeyStroke SHOW_SOURCE_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0);

    private AbstractCallTreeView treeOwner;

    public ShowSourceAction(AbstractCallTreeView treeOwner) {
        this.treeOwner = treeOwner;
        setActionName(Messages.getString("show.source.action"));
        putValue(Action.SHORT_DESCRIPTION, com.zendeno.frontend.menu.Messages.getString(
                "show.source.node.description"));
        putValue(Action.SMALL_ICON, Icons.SOURCE_ICON);
        putValue(Action.ACCELERATOR_KEY, SHOW_SOURCE_KEY);
        // Starts disabled; enabling it is left to the code that owns the action.
        setEnabled(false);
    }

    @Override
    public void performOnPath(TreePath treePath) {
        // All four arguments come from the possibly substituted node, so the data, method info,
        // model and value type stay consistent.
        BaseTreeNode treeNode = findSourceNode(treePath);
        FrontendApplication.getInstance().showEntrySource(treeOwner.getViewHolder(), treeNode.getNodeData(),
                treeNode.getMethodInfo(), treeNode.getTreeModel(), treeNode.getValueType());
    }

    // For a lambda class node whose only child is the lambda$ method, the child's source is shown
    private BaseTreeNode findSourceNode(TreePath treePath) {
        BaseTreeNode treeNode = (BaseTreeNode) treePath.getLastPathComponent();
        // Both tests must hold. For example, a $$Lambda node with two children is kept as it is.
        if (treeNode.getNodeData().getClassName().contains("$$Lambda") && treeNode.getChildCount() == 1) {
            TreeNode singleChild = treeNode.getFirstChild();
            // The child is only used if it is also a BaseTreeNode, because the methods called on
            // it belong to that type.
            if (singleChild instanceof BaseTreeNode) {
                BaseTreeNode childTreeNode = (BaseTreeNode) singleChild;
                // A single child whose method name does not start with lambda$ leaves the original
                // node in place.
                if (childTreeNode.getMethodInfo().getMethodName().startsWith("lambda$")) {
                    return childTreeNode;
                }
            }
        }
        return treeNode;
    }

}
