/*
 * Shows details for a tree node by passing text, a detail type and a record to the owning view's
 * holder. Text and type come from the tree when it implements DetailKind; otherwise they are the
 * node's toString and PLAIN. The record always comes from the owner's getCallRecord. With several
 * paths selected only a fixed message is shown, and with none nothing happens. The public
 * node-based methods wrap a node in its root path, so other code can reuse these lookups without a
 * selection.
 */
package com.zendeno.frontend.tree.action;

import com.welneria.framework.gui.ShortcutMenu;
import com.zendeno.frontend.menu.Messages;
import com.zendeno.frontend.d.display.DetailDialog;
import com.zendeno.frontend.d.display.DetailProvider;
import com.zendeno.frontend.calltree.legend.AbstractCallTreeView;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ShowNodeDetailsAction extends AbstractTreeAction {

    public static final KeyStroke SHOW_DETAILS_KEY =
            KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.ALT_DOWN_MASK | ShortcutMenu.menuShortcutMask);
    /**
     * Shown as is, in place of details, when more than one path is selected.
     */
    public static final String MULTIPLE_SELECTION_MESSAGE = "multiple nodes selected";

    private AbstractCallTreeView treeOwner;

    public ShowNodeDetailsAction(AbstractCallTreeView treeOwner) {
        this.treeOwner = treeOwner;

        setActionName(Messages.getString("show.node.details.action"));
        putValue(Action.SMALL_ICON, DetailDialog.windowViewIcon);
        putValue(Action.SHORT_DESCRIPTION, Messages.getString("show.node.details.description"));
        putValue(Action.ACCELERATOR_KEY, SHOW_DETAILS_KEY);
    }

    @Override
    public void performOnPath(TreePath currentNode) {
        treeOwner.getViewHolder().showNodeDetails(getPathText(currentNode), getPathType(currentNode),
                getPathRecord(currentNode));
    }

    @Override
    protected void performOnPaths(TreePath[] treePaths) {
        if (treePaths.length == 1) {
            performOnPath(treePaths[0]);
        } else {
            treeOwner.getViewHolder().showDetailsText(MULTIPLE_SELECTION_MESSAGE);
        }
    }

    @Override
    public boolean isMultiSelect() {
        return true;
    }

    public void showDetailsForNode(DefaultMutableTreeNode currentNode) {
        // Builds the full root-to-node path, because the DetailKind lookups expect a TreePath
        // rather than a node.
        performOnPath(new TreePath(currentNode.getPath()));
    }

    public String getNodeText(DefaultMutableTreeNode currentNode) {
        return getPathText(new TreePath(currentNode.getPath()));
    }

    private String getPathText(TreePath currentNode) {
        JTree treeToUse = getTree();
        String text;
        // Before setTree is called getTree returns null, the instanceof test fails, and the node's
        // toString is used.
        if (treeToUse instanceof DetailKind) {
            text = ((DetailKind) treeToUse).getDetailText(currentNode);
        } else {
            text = currentNode.getLastPathComponent().toString();
        }
        return text;
    }

    public DetailKind.DetailKindType getNodeType(DefaultMutableTreeNode currentNode) {
        return getPathType(new TreePath(currentNode.getPath()));
    }

    public DetailProvider getNodeRecord(DefaultMutableTreeNode currentNode) {
        return treeOwner.getCallRecord(currentNode);
    }

    private DetailKind.DetailKindType getPathType(TreePath currentNode) {
        JTree treeToUse = getTree();
        DetailKind.DetailKindType type;
        if (treeToUse instanceof DetailKind) {
            type = ((DetailKind) treeToUse).getDetailType(currentNode);
        } else {
            // Trees that do not implement DetailKind always report PLAIN.
            type = DetailKind.DetailKindType.PLAIN;
        }
        return type;
    }

    private DetailProvider getPathRecord(TreePath currentNode) {
        // The cast requires DefaultMutableTreeNode components.
        return getNodeRecord((DefaultMutableTreeNode) currentNode.getLastPathComponent());
    }

}
