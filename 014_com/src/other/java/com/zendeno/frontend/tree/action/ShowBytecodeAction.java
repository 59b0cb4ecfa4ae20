/*
 * Toolbar action that opens the bytecode of the selected method node through the application
 * instance. It passes the view's window together with the node's class, method, line number and
 * bytecode index. The action starts disabled and does nothing on a click until it is enabled
 * through setEnabled.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.calltree.CallTreeViewBase;
import com.zendeno.frontend.calltree.MethodTreeNode;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ShowBytecodeAction extends TreeAction {
    private static final Icon icon = IconLoader.getIcon("bytecode_16.png");

    private CallTreeViewBase treeView;

    public ShowBytecodeAction(CallTreeViewBase treeView) {
        this.treeView = treeView;
        putValue(NAME, "Show Bytecode");
        putValue(SHORT_DESCRIPTION, "Show bytecode of the selected node");
        putValue(SMALL_ICON, icon);
        setEnabled(false);
    }

    @Override
    public void actOnPath(TreePath path) {
        // The selected node must be a MethodTreeNode; any other node type fails this cast.
        MethodTreeNode methodTreeNode = (MethodTreeNode) path.getLastPathComponent();
        FrontendApplication.getInstance().showBytecode(treeView.getWindow(),
                methodTreeNode.getClassInfo(), methodTreeNode.getMethodInfo(),
                methodTreeNode.getLineNumber(), methodTreeNode.getBytecodeIndex());
    }
}
