/*
 * Toolbar action, also bound to F4, that opens source code for the selected method node through
 * the application instance. It passes the view's window and the node's class, method, line number
 * and bytecode index. Before that, findSourceNode may swap the node for its only child when that
 * child is a lambda body method, so that the child's location is shown. The action starts
 * disabled.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.calltree.CallTreeViewBase;
import com.zendeno.frontend.calltree.MethodTreeNode;

import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ShowSourceAction extends TreeAction {
    private static final Icon icon = IconLoader.getIcon("source_16.png");

    /**
     * F4 with no modifier keys.
     */
    public static final KeyStroke SHORTCUT_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0);

    private CallTreeViewBase treeView;

    public ShowSourceAction(CallTreeViewBase treeView) {
        this.treeView = treeView;
        putValue(NAME, "Show Source");
        putValue(SHORT_DESCRIPTION, "Show source code of the selected node");
        putValue(SMALL_ICON, icon);
        putValue(ACCELERATOR_KEY, SHORTCUT_KEY);
        setEnabled(false);
    }

    @Override
    public void actOnPath(TreePath path) {
        MethodTreeNode methodTreeNode = findSourceNode(path);
        FrontendApplication.getInstance().showSource(treeView.getWindow(),
                methodTreeNode.getClassInfo(), methodTreeNode.getMethodInfo(),
                methodTreeNode.getLineNumber(), methodTreeNode.getBytecodeIndex());
    }

    // For a lambda class node with a single lambda method child, the child holds the source location
    private MethodTreeNode findSourceNode(TreePath path) {
        MethodTreeNode methodTreeNode = (MethodTreeNode) path.getLastPathComponent();
        // Both conditions must hold: a class name containing "$$Lambda" and exactly one child.
        // Otherwise the selected node itself is used.
        if (methodTreeNode.getClassInfo().getClassName().contains("$$Lambda") && methodTreeNode.getChildCount() == 1) {
            TreeNode child = methodTreeNode.getFirstChild();
            // A child that is not a MethodTreeNode leaves the selected node in place.
            if (child instanceof MethodTreeNode) {
                String childMethodName = ((MethodTreeNode) child).getMethodInfo().getMethodName();
                // Example: a node for class "Foo$$Lambda$12" whose only child is the method
                // "lambda$run$0" resolves to that child; a child named "run" leaves the selected
                // node.
                if (childMethodName.startsWith("lambda$")) {
                    return (MethodTreeNode) child;
                }
            }
        }
        return methodTreeNode;
    }

    
}
