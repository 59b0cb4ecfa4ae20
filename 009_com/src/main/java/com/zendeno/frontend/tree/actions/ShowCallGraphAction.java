/*
 * Action that opens a call graph for the method behind the selected call tree node. It keeps the
 * call tree view it was built with. When run, it takes the last node of the given path and passes
 * that node's call target to the view's showCallGraph.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.heap.ClassDescriptor2;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.stacktrace.common.tree.actions.BaseAction;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.toplevel.common.calltree.CallTreeNode;
import com.zendeno.frontend.calltree.node.CallTreeView;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ShowCallGraphAction extends BaseAction {
    private static final Icon largeIcon = Resources.getIcon("create_graph_selected_24.png");
    private static final Icon smallIcon = Resources.getIcon("create_graph_selected_16.png");
    /**
     * Set once in the constructor, and every performAction call goes to this view.
     */
    private CallTreeView callTreeView;

    public ShowCallGraphAction(CallTreeView callTreeView) {
        this.callTreeView = callTreeView;
        
        setActionName(CommonViewsMessages.getString("show.call.graph.action"));
        putValue(Action.SMALL_ICON, smallIcon);
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, CommonViewsMessages.getString("show.call.graph.description"));
        
        setToolbarText(CommonViewsMessages.getString("show.call.graph.toolbar"));
    }

    @Override
    public void performAction(TreePath path) {
        CallTreeNode treeNode = (CallTreeNode)path.getLastPathComponent();
        ClassDescriptor2 classDescriptor = treeNode.getClassDescriptor();
        MethodDescriptor2 callInfo = treeNode.getCallInfo();
        // A node missing either its class descriptor or its call info produces no graph, and the
        // action returns without feedback.
        if (classDescriptor == null || callInfo == null) {
            return;
        }
        
        callTreeView.showCallGraph(callInfo.getTarget());
    }
}
