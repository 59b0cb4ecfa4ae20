/*
 * Tells the panel's tree model to show all nodes and clears the root-changed flag that
 * SetAsRootAction sets. The action starts disabled, and setView must be called before it runs.
 */
package com.zendeno.frontend.calltree.action;

import com.zendeno.frontend.GuiHelper;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.hotspots.CallTreePanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;

public class ShowAllAction extends ToolbarAction {
    private CallTreePanel view;

    public ShowAllAction() {
        putValue(Action.NAME, "Show All");
        putValue(Action.SMALL_ICON, GuiHelper.emptyIcon);
        putValue(Action.SHORT_DESCRIPTION, "Show all nodes");
        setEnabled(false);
    }

    public void setView(CallTreePanel view) {
        this.view = view;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        view.getTreeModel().showAll();
        // Cleared after showAll so that the panel no longer treats the root as changed.
        view.setRootChanged(false);
    }
}
