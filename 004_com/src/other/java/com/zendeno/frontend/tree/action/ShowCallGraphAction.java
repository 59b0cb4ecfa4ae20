/*
 * Tree action that asks the call-tree view to show a call graph for the method of the selected
 * node, identified by the method descriptor's id. Nodes without a class or method descriptor are
 * ignored.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.display.base.tree.action.TreePathAction;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.calltree2.CallTreeView;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ShowCallGraphAction extends TreePathAction
{
    private static final Icon largeIcon = FrontendUtil.loadImage("create_graph_selected_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("create_graph_selected_16.png");
    private CallTreeView view;

    public ShowCallGraphAction(CallTreeView view)
    {
        this.view = view;
        putValue(NAME, FrontendMessages.getMessage("show.call.graph.action"));
        putValue(SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("show.call.graph.description"));
        setToolbarText(FrontendMessages.getMessage("show.call.graph.toolbar"));
    }

    @Override
    public void performOnPath(TreePath selectionPath)
    {
        // The last path component is cast without a check, so a path ending in anything else
        // throws ClassCastException.
        CallTreeNode node = (CallTreeNode)selectionPath.getLastPathComponent();
        ClassRecord classDesc = node.getClassDesc();
        FrameRef methodDesc = node.getMethodDesc();
        // Both descriptors must be present, even though only the method id is used.
        if (classDesc != null && methodDesc != null)
        {
            view.showCallGraph(methodDesc.getId());
        }
    }
}
