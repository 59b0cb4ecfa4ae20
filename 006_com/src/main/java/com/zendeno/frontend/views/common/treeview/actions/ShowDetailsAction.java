package com.zendeno.frontend.views.common.treeview.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.tree.view.TreeViewPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Tree map: goes back to the root shown before the last zoom. The panel enables it while there is
 * an earlier root.
 */
public class ShowDetailsAction extends ToolbarAction {
    private final TreeViewPanel treeView;

    public ShowDetailsAction(TreeViewPanel treeView) {
        this.treeView = treeView;
        putValue(Action.NAME, "Zoom Out");
        putValue(Action.SHORT_DESCRIPTION, "Show the previous root of the tree map");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        treeView.drillUp();
    }
}
