/*
 * Toolbar action whose behaviour is a single call to openSelectedObjects on the tree view it was
 * built with; its name, tooltip and icon come from the heap walker messages and a bundled icon.
 */
package com.zendeno.frontend.instanceactions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.tree.ObjectSetTreeView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ShowNodesInGraphAction extends ToolbarAction
{
    /**
     * Computed once when the class loads, so the label uses the messages available at that time.
     */
    public static final String actionName = HeapWalkerMessages.getString("show.nodes.in.graph.action");
    private static final Icon icon = DialogUtil.getIcon("create_graph_selected_16.png");
    private ObjectSetTreeView treeView;

    public ShowNodesInGraphAction(ObjectSetTreeView treeView)
    {
        this.treeView = treeView;

        setName4(actionName);
        putValue(SHORT_DESCRIPTION, HeapWalkerMessages.getString("show.nodes.in.graph.description"));
        putValue(SMALL_ICON, icon);
    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        // The action does no selection check of its own; handling of an empty selection is left to
        // the tree view.
        treeView.openSelectedObjects();
    }
}
