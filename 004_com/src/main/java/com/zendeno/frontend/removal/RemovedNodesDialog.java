/*
 * Lists removed nodes in a multi-selection dialog with two uses, chosen by the removed flag. With
 * the flag set the dialog only shows the list: cancel is hidden, no entry can be removed and OK
 * stays enabled. Without it, entries can be taken off the list. A C key binding copies the
 * selected entry's description to the system clipboard.
 */
package com.zendeno.frontend.removal;

import com.zendeno.frontend.noderemoval.RemovalMode;
import com.welneria.framework.gui.ElementListDialog;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.TypedList;
import com.zendeno.core.heap2.FrameType;
import com.zendeno.core.events.LineKind;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.tree.TreeNode;

public class RemovedNodesDialog extends ElementListDialog<RemovedNode> {

    private static final int WIDTH = 500;
    private static final int HEIGHT = 500;

    private boolean removed;

    public RemovedNodesDialog(BaseFrame frame, boolean removed) {
        super(frame,
                null,
                removed ? FrontendMessages.getMessage("removed.nodes.title") : FrontendMessages.getMessage("restore.removed.nodes.title"),
                FrontendMessages.getMessage("currently.removed.nodes.label"), WIDTH, HEIGHT);
        this.removed = removed;
        // The view-only use hides cancel and leaves OK, which isOkEnabled keeps enabled.
        if (removed) {
            getCancelButton().setVisible(false);
        }
    }

    @Override
    protected int getSelectionMode() {
        return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        TypedList.setListRenderer(getList(), new RemovedNodeRenderer());
    }

    @Override
    protected void initKeyBindings() {
        super.initKeyBindings();
        // The binding applies while focus is anywhere inside the list, and it is added after the
        // superclass bindings.
        KeyBindings.bindKeyCode(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, getList(), getList(), this::copySelectedToClipboard, KeyEvent.VK_C, 3);
    }

    @Override
    protected boolean isRemovable() {
        return !removed;
    }

    @Override
    protected boolean isAddable() {
        return false;
    }

    @Override
    protected boolean isOkEnabled() {
        // In the view-only use OK is enabled whatever the superclass's condition says.
        return removed || super.isOkEnabled();
    }

    private void copySelectedToClipboard(ActionEvent e) {
        // Only the first selected entry is copied, even when several rows are selected.
        RemovedNode rn = (RemovedNode) getList().getSelectedValue();
        if (rn != null) {
            CallTreeNode ctn = rn.getNode();
            if (ctn != null) {
                StringBuilder sb = new StringBuilder();
                boolean subTreeBasedMode = RemovalMode.keepsOtherInvocations(rn.getMode());
                // When keepsOtherInvocations is true for the mode, the whole path from the root
                // down to the node is copied, one line per node; other modes copy only the node's
                // own line.
                if (subTreeBasedMode) {
                    // Concatenate all labels leading up to the selected node.
                    for (TreeNode node : ctn.getPath()) {
                        if (node instanceof CallTreeNode) {
                            appendDescription(sb, (CallTreeNode) node);
                        }
                    }
                } else {
                    appendDescription(sb, ctn);
                }
                // Nothing reaches the clipboard if no node on the path had a method frame.
                if (sb.length() > 0) {
                    StringSelection selection = new StringSelection(sb.toString());
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
                }
            }
        }
    }

    /**
     * Skips nodes without a method frame, and puts a newline only between lines, so the text never
     * starts or ends with one.
     */
    private static void appendDescription(StringBuilder buf, CallTreeNode node) {
        FrameRef methodNode = node.getMethodDesc();
        if (methodNode != null) {
            if (buf.length() > 0) {
                buf.append("\n");
            }
            FrameType kind = methodNode.getClassDesc() != null ? methodNode.getClassDesc().getCumulationMode() : null;
            // For synthetic nodes the display name of the node's line kind is written instead of
            // the method description; a missing class record counts as non-synthetic.
            if (kind == FrameType.SYNTHETIC_NODE) {
                buf.append(LineKind.getDisplayName(node.getLineKind()));
            } else {
                buf.append(methodNode.getDescription());
            }
        }
    }

}
