/*
 * Toolbar action for the graph view; it shows the graphNotice page when the graph view's model
 * reports no graph available, and the graph page otherwise.
 */
package com.zendeno.frontend.k.c.b.views;

import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.view.ProfileView;

import javax.swing.Action;
import javax.swing.Icon;

public class GraphViewAction extends ViewAction
{
    private static final Icon icon = DialogUtil.loadIcon("heap_data_16.png");

    public GraphViewAction(ProfileView panel)
    {
        super(panel, "graph");
        setActionName(HeapWalkerMessages.getString("graph.view.action"));
        putValue(Action.SHORT_DESCRIPTION, HeapWalkerMessages.getString("graph.view.description"));
        putValue(Action.SMALL_ICON, icon);
    }

    protected String getCommandName()
    {
        if (!getPanel().getGraphView().getModel().isGraphAvailable()) {
            return "graphNotice";
        }
        else {
            return super.getCommandName();
        }
    }

    public Object getNoticeKey()
    {
        // The same key that getCommandName returns when no graph is available.
        return "graphNotice";
    }
}
