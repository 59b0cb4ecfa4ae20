/*
 * Tree action that takes the call tree node at the end of a path and asks the session's CpuView
 * section to select a thread, using the node's method id. The constructor only fills in the
 * action's name, icons, tooltip and toolbar text.
 */
package com.zendeno.frontend.filtermenu;

import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree.action.AbstractTreeAction;
import com.zendeno.frontend.views.CpuView;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.threadtree.ThreadTimeView;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ShowCallGraphAction extends AbstractTreeAction {
    private static final Icon largeIcon = FrontendUtil.loadImage("create_graph_selected_24.png");
    private static final Icon smallIcon = FrontendUtil.loadImage("create_graph_selected_16.png");

    private ThreadTimeView owner;

    public ShowCallGraphAction(ThreadTimeView owner) {
        this.owner = owner;
        putValue(Action.NAME, "Show Call Graph");
        putValue(Action.SMALL_ICON, smallIcon);
        // Custom keys hold a second icon and the toolbar text, split into two words.
        putValue("largeIcon", largeIcon);
        putValue(Action.SHORT_DESCRIPTION, "Generate a new call graph and show the selected node.");
        putValue("toolbarText", new String[]{"Show", "Graph"});
    }

    @Override
    public void performOnPath(TreePath path) {
        // The last path component must be a CallTreeNode, or the cast throws.
        CallTreeNode treeNode = (CallTreeNode) path.getLastPathComponent();
        HeapClassData classInfo = treeNode.getClassInfo();
        MethodInfo2 methodInfo = treeNode.getMethodInfo();
        // Nodes without class or method information do nothing.
        if (classInfo == null || methodInfo == null)
            return;
        FrontendFrame base = (FrontendFrame) owner.getSession();
        CpuView cpuView = (CpuView) base.getSessionView().findSection(CpuView.class);
        // The id passed comes from MethodInfo2.getId.
        cpuView.selectThread(methodInfo.getId());
    }


}
