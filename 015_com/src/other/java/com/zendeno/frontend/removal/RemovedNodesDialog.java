/*
 * Lists removed nodes either for restoring, where entries can be selected and accepted, or
 * view-only, where the button panel is hidden and editing is off. A key binding on the list copies
 * the first selected entry's text to the system clipboard.
 */
package com.zendeno.frontend.removal;

import com.welneria.framework.gui.ComponentLayout;
import com.welneria.framework.gui.ListDialog;
import com.welneria.framework.gui.ListUtils;
import com.welneria.framework.gui.ResourceStrings;
import com.zendeno.core.model.ClassType;
import com.zendeno.core.model.ExecutionSiteType;
import com.zendeno.core.model.MethodDesc;
import com.zendeno.frontend.calltree.tracking.ThreadTreeNode;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreeNode;

public class RemovedNodesDialog extends ListDialog<RemovedNode> {
    private static final int WIDTH = 500;
    private static final int HEIGHT = 500;
    private boolean viewOnly;

    public RemovedNodesDialog(ResourceStrings strings, boolean viewOnly) {
        super(strings, null, viewOnly ? "Removed Nodes" : "Select Removed Nodes to be Restored",
                "Currently removed nodes:", WIDTH, HEIGHT);
        this.viewOnly = viewOnly;
        if (viewOnly) {
            getButtonPanel().setVisible(false);
        }
    }

    @Override
    protected int getSelectionMode() {
        return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        ListUtils.installRenderer(getList(), new RemovedNodeRenderer());
    }

    @Override
    protected void setupActions() {
        super.setupActions();

        ComponentLayout.registerKeyAction(1, getList(), getList(), this::copySelection,
                KeyEvent.VK_C, 3);
    }

    @Override
    protected boolean isEditable() {
        return !viewOnly;
    }

    @Override
    protected boolean isFilterVisible() {
        return false;
    }

    @Override
    protected boolean canAccept() {
        // A view-only dialog can always be accepted, whatever the superclass check says.
        return viewOnly || super.canAccept();
    }

    private void copySelection(ActionEvent evt) {
        // With several entries selected, getSelectedValue returns only the one at the lowest
        // index, so only that entry is copied.
        RemovedNode removedNode = (RemovedNode) getList().getSelectedValue();
        if (removedNode == null) {
            return;
        }
        ThreadTreeNode node = removedNode.getNode();
        if (node == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        // For sub-tree and self-value removals, every tree node on the path from the root down to
        // the node is copied, one per line; an all-invocations removal copies only the node
        // itself.
        if (RemoveMode.isPartial(removedNode.getMode())) {
            for (TreeNode pathNode : node.getPath()) {
                if (pathNode instanceof ThreadTreeNode) {
                    appendNodeText(builder, (ThreadTreeNode) pathNode);
                }
            }
        } else {
            appendNodeText(builder, node);
        }
        // Nothing is placed on the clipboard when no node on the path had a method description.
        if (builder.length() > 0) {
            StringSelection sel = new StringSelection(builder.toString());
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
        }
    }

    private static void appendNodeText(StringBuilder builder, ThreadTreeNode node) {
        MethodDesc nodeDesc = node.getMethodDesc();
        if (nodeDesc != null) {
            // A newline goes only between entries, so the copied text has no leading blank line.
            if (builder.length() > 0) {
                builder.append("\n");
            }
            // Synthetic nodes are written as their execution site type's display string instead of
            // a method description.
            if (nodeDesc.getInfo() != null && nodeDesc.getInfo().getType() == ClassType.SYNTHETIC_NODE) {
                builder.append(ExecutionSiteType.toDisplayString(node.getSiteType()));
            } else {
                builder.append(nodeDesc.getDescription());
            }
        }
    }
}
