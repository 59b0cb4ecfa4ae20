/*
 * Opens the method of the selected call tree node in the current window, not a new one. The node
 * is unpacked into its class info, method reference and session configuration, which are passed
 * with the view's app services to the application's shared instance. The action starts disabled.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodRef;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.detail.tree.CallTreeNode;
import com.zendeno.frontend.detail.tree.ExportableTreeView;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ShowSourceAction extends TreeNodeAction {

    private static final Icon sourceIcon = FrontendApplication.loadImageIcon("source_16.png");

    private ExportableTreeView view;

    public ShowSourceAction(ExportableTreeView view) {
        this.view = view;
        putValue(NAME, "Show Source");
        putValue(SHORT_DESCRIPTION, "Show source code of the selected method");
        putValue(SMALL_ICON, sourceIcon);
        setEnabled(false);
    }

    public void perform(TreePath selPath) {
        // The selection must be a CallTreeNode, or this cast fails.
        CallTreeNode node = (CallTreeNode) selPath.getLastPathComponent();
        ClassInfo classInfo = node.getCallData();
        MethodRef method = node.getContext();
        SessionConfig2 config = node.getView();
        FrontendApplication.getInstance().openEntryInCurrentWindow(view.getAppServices(), classInfo, method, config);
    }

}
