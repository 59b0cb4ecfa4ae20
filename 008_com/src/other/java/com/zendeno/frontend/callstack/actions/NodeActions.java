/*
 * A tree action that registers the method of the selected call tree node as an exceptional method.
 * performOn reads the method descriptor of the node at the end of the path and passes it, together
 * with the controller's frame, to the main window's addExceptionalMethod.
 */
package com.zendeno.frontend.callstack.actions;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.framework.treeview.model.ViewTreeNode;
import com.zendeno.frontend.framework.treeview.model.actions.TreeAction;
import com.zendeno.frontend.calltree.AbstractTreeView;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class NodeActions extends TreeAction {

    public static final Icon EXCEPTIONAL_ICON = GuiHelper.loadIcon("exceptional_16.png");

    private AbstractTreeView controller;

    public NodeActions(AbstractTreeView controller) {
        this.controller = controller;
        putValue(NAME, "Add as exceptional method");
        putValue(SHORT_DESCRIPTION, "Add the selected method as an exceptional method");
        putValue(SMALL_ICON, EXCEPTIONAL_ICON);
        // Created disabled, and nothing in this class enables it.
        setEnabled(false);
    }

    @Override
    public void performOn(TreePath path) {
        ViewTreeNode node = (ViewTreeNode) path.getLastPathComponent();
        ClassInfo methodDescriptor = node.getMethodDescriptor();
        controller.getMainWindow().addExceptionalMethod(methodDescriptor, controller.getFrame());
    }
}
