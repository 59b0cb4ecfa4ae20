/*
 * Opens the method of the selected call tree node in a new window through the application's shared
 * instance. It passes the view's app services together with the node's call data, context and
 * view. The action starts disabled.
 */
package com.zendeno.frontend.tree.actions;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.detail.tree.CallTreeNode;
import com.zendeno.frontend.detail.tree.ExportableTreeView;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ShowBytecodeAction extends TreeNodeAction {

    private static final Icon bytecodeIcon = FrontendApplication.loadImageIcon("bytecode_16.png");

    private ExportableTreeView view;

    public ShowBytecodeAction(ExportableTreeView view) {
        this.view = view;
        putValue(NAME, "Show Bytecode");
        putValue(SHORT_DESCRIPTION, "Show bytecode of the selected method");
        putValue(SMALL_ICON, bytecodeIcon);
        setEnabled(false);
    }

    public void perform(TreePath selPath) {
        // The selection must be a CallTreeNode, because its call data, context and view feed the
        // window being opened.
        CallTreeNode node = (CallTreeNode) selPath.getLastPathComponent();
        FrontendApplication.getInstance().openEntryInNewWindow(view.getAppServices(), node.getCallData(), node.getContext(),
            node.getView());
    }

}
