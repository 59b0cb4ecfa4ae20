/*
 * Opens the selected node's class and method through the FrontendApplication singleton. The node
 * carries its own class info, method info and context, and these go to openEntry together with the
 * owning view's session. Only the first selected path is used, because isMultiSelect stays false.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree.AbstractNodeIcon;
import com.zendeno.frontend.tree.AbstractTreeView;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ShowBytecodeAction extends AbstractTreeAction
{
    private static final Icon BYTECODE_ICON = FrontendUtil.loadImage("bytecode_16.png");

    private AbstractTreeView panel;

    public ShowBytecodeAction(AbstractTreeView panel)
    {
        this.panel = panel;
        putValue(Action.NAME, "Show Bytecode");
        putValue(Action.SHORT_DESCRIPTION, "Show bytecode of the selected node");
        putValue(Action.SMALL_ICON, BYTECODE_ICON);
        setEnabled(false);
    }

    @Override
    public void performOnPath(TreePath path)
    {
        // Nodes in this tree must be AbstractNodeIcon instances; any other node type makes this
        // cast throw ClassCastException.
        AbstractNodeIcon abstractNodeIcon = (AbstractNodeIcon) path.getLastPathComponent();
        FrontendApplication.getInstance().openEntry(panel.getSession(), abstractNodeIcon.getClassInfo(), abstractNodeIcon.getMethodInfo(), abstractNodeIcon.getContext());
    }
}
