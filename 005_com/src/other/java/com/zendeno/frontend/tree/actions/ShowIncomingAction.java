/*
 * Toolbar action labelled and described as showing all incoming references, with its own icon.
 * When performed, it calls collapseSelected on the tree view.
 */
package com.zendeno.frontend.tree.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.graph.tree.AbstractReferenceView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

public class ShowIncomingAction extends ToolbarAction {
    private static final Icon icon = DialogUtil.loadIcon("incoming_single_path_16.png");

    private AbstractReferenceView treeView;

    public ShowIncomingAction(AbstractReferenceView treeView) {
        this.treeView = treeView;
        String label = HeapWalkerMessages.getString("show.all.incoming.references.action");
        setActionName(label);

        String description = HeapWalkerMessages.getString("show.all.incoming.references.description");
        // Swing components built from this action use the short description as their tooltip.
        putValue(AbstractAction.SHORT_DESCRIPTION, description);

        putValue(AbstractAction.SMALL_ICON, icon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        treeView.collapseSelected();
    }
}
