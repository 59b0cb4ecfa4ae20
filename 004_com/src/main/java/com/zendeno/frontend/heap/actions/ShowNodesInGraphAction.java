/*
 * Toolbar action with a localized name, tooltip and icon that hands its work to the tree view's
 * invokeSelectedAction, so the result depends entirely on that view and its current selection.
 */
package com.zendeno.frontend.heap.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.treeview.AbstractObjectTreeView;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class ShowNodesInGraphAction
    extends ToolbarAction
{
    public static final String ACTION_NAME = FrontendMessages.getMessage("show.nodes.in.graph.action");

    private static final Icon icon = FrontendUtil.loadImage("create_graph_selected_16.png");

    private AbstractObjectTreeView view;

    public ShowNodesInGraphAction(AbstractObjectTreeView view) {
        this.view = view;

        putValue(Action.NAME, ACTION_NAME);
        putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("show.nodes.in.graph.description"));
        putValue(Action.SMALL_ICON, icon);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The event is ignored; the view decides what its selected action does.
        view.invokeSelectedAction();
    }
}
