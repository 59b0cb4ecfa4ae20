package com.zendeno.frontend.views.common.treeview.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.tree.view.TreeViewPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Tree map: drops all zoom levels and shows the whole tree again.
 */
public class TreeMapController extends ToolbarAction {
    private final TreeViewPanel treeView;

    public TreeMapController(TreeViewPanel treeView) {
        this.treeView = treeView;
        putValue(Action.NAME, "Show Top Level");
        putValue(Action.SHORT_DESCRIPTION, "Show the whole tree in the tree map");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        treeView.resetView();
    }
}
