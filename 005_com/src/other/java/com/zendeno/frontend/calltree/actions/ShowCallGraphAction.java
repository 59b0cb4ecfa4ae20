/*
 * Tree action that opens a call graph for the method behind the selected call tree node. It takes
 * the last component of the path as a CallTreeNode and passes that node's method to the view's
 * showCallGraph.
 */
package com.zendeno.frontend.calltree.actions;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.tree.action.AbstractTreeAction;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ShowCallGraphAction extends AbstractTreeAction {
    private static final Icon graphLargeIcon = DialogUtil.loadIcon("create_graph_selected_24.png");
    private static final Icon graphIcon = DialogUtil.loadIcon("create_graph_selected_16.png");

    private CallTreeContext view;

    public ShowCallGraphAction(CallTreeContext view) {
        this.view = view;
        setName4(CommonMessages.getString("show.call.graph.action"));
        putValue("SmallIcon", graphIcon);
        putValue("largeIcon", graphLargeIcon);
        putValue("ShortDescription", CommonMessages.getString("show.call.graph.description"));
        setToolbarText(CommonMessages.getString("show.call.graph.toolbar"));
    }

    @Override
    public void performOnPath(TreePath path) {
        CallTreeNode node = (CallTreeNode)path.getLastPathComponent();
        ClassInfo ci = node.getNodeData();
        MethodDescriptor2 info = node.getMethodInfo();
        // Both the node data and the method info must be present; otherwise the action does
        // nothing and shows no message to the user.
        if (ci == null || info == null) {
            return;
        }
        this.view.showCallGraph(info.getMethod());
    }
}
