/*
 * Lists removed call-tree entries in one of two forms chosen by the removing flag: a read-only,
 * close-only view with the action panel hidden, or an editable restore view. Entries can never be
 * added. A key binding copies the selected entry's method descriptions to the system clipboard,
 * one line per node.
 */
package com.zendeno.frontend.removal;

import com.zendeno.frontend.noderemoval.RemovalMode;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ListDialog;
import com.welneria.framework.gui.ListUtil;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.EntryKind;
import com.zendeno.core.heap.SyntheticNodeType;
import com.zendeno.frontend.calltree.node.CallTreeNode;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.ListSelectionModel;
import javax.swing.tree.TreeNode;

public class RemovalListDialog extends ListDialog<RemovalEntry> {

    private static final int DEFAULT_WIDTH = 500, DEFAULT_HEIGHT = 500;
    
    /**
     * Chooses the form: true gives the read-only removed-nodes list, false gives the editable
     * restore list.
     */
    private boolean removing;

    public RemovalListDialog(AppFrame appFrame, boolean removing) {
        super(appFrame, null, titleFor(removing), CommonViewsMessages.getString("currently.removed.nodes.label"), DEFAULT_WIDTH, DEFAULT_HEIGHT);
        this.removing = removing;
        if (removing) {
            getActionPanel().setVisible(false);
        }
    }

    private static String titleFor(boolean removing) {
        return removing ? CommonViewsMessages.getString("removed.nodes.title") : CommonViewsMessages.getString("restore.removed.nodes.title");
    }

    @Override
    protected int getSelectionMode() {
        // Several entries can be selected, but copying uses only the first selected value.
        return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
    }
    
    @Override
    protected void setupList() {
        super.setupList();
        ListUtil.installRenderer(getList(), new RemovalEntryRenderer());
    }
    
    @Override
    protected void setupKeyBindings() {
        super.setupKeyBindings();
        KeyBindings.register(1, getList(), getList(), this::copySelection, KeyEvent.VK_C, 192);
    }

    @Override
    protected boolean isEditable() {
        return !removing;
    }

    @Override
    protected boolean isAddEnabled() {
        return false;
    }

    @Override
    protected boolean isCloseOnly() {
        return removing || super.isCloseOnly();
    }

    private void copySelection(ActionEvent event) {
        RemovalEntry selection = (RemovalEntry) getList().getSelectedValue();
        if (selection != null) {
            CallTreeNode node = selection.getNode();
            if (node != null) {
                StringBuilder builder = new StringBuilder();
                // When the mode keeps other invocations, every call-tree node on the path from the
                // root down to the entry is copied, one per line. Otherwise only the node itself
                // is copied.
                if (RemovalMode.keepsOtherInvocations(selection.getMode())) {
                    for (TreeNode ntt : node.getPath()) {
                        if (ntt instanceof CallTreeNode cqn) {
                            appendDescription(builder, cqn);
                        }
                    }
                } else {
                    appendDescription(builder, node);
                }
                // Nothing goes to the clipboard when no copied node had call info.
                if (!builder.isEmpty()) {
                    StringSelection selection2 = new StringSelection(builder.toString());
                    Clipboard clb = Toolkit.getDefaultToolkit().getSystemClipboard();
                    clb.setContents(selection2, selection2);
                }
            }
        }
    }

    /**
     * Appends one line for the node and separates it from earlier lines with a newline; a node
     * without call info adds nothing. A synthetic node is written as the synthetic type name from
     * its node type code, and any other node as its call info's description.
     */
    private static void appendDescription(StringBuilder builder, CallTreeNode node) {
        MethodDescriptor2 info = node.getCallInfo();
        if (info != null) {
            if (!builder.isEmpty()) {
                builder.append("\n");
            }
            if ((info.getDescriptor() != null) && info.getDescriptor().getEntryKind() == EntryKind.SYNTHETIC_NODE) {
                String prefix = SyntheticNodeType.fromCode(node.getNodeType());
                builder.append(prefix);
            } else {
                builder.append(info.getDescription());
            }
        }
    }
}
