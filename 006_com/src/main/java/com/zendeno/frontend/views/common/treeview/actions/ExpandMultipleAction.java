package com.zendeno.frontend.views.common.treeview.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.tree.view.TreeViewPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Tree map: makes the node above the selection the root of the tree map, skipping single-child
 * levels. The panel enables it while there is such a node.
 */
public class ExpandMultipleAction extends ToolbarAction {
    private final TreeViewPanel treeView;

    public ExpandMultipleAction(TreeViewPanel treeView) {
        this.treeView = treeView;
        putValue(Action.NAME, "Zoom In");
        putValue(Action.SHORT_DESCRIPTION, "Show the parent of the selected node as the root of the tree map");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        treeView.drillDown();
    }
}
