/*
 * Opens the selected node's source through FrontendApplication, using the class info, method info
 * and context that each node carries plus the owning view's session. It differs from the bytecode
 * action only in calling openEntryReplacing instead of openEntry; what gets replaced is decided
 * inside FrontendApplication.
 */
package com.zendeno.frontend.tree.action;

import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.tree.AbstractNodeIcon;
import com.zendeno.frontend.tree.AbstractTreeView;
import com.zendeno.session.Session;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.tree.TreePath;

public class ShowSourceAction extends AbstractTreeAction
{
    private static final Icon SOURCE_ICON = FrontendUtil.loadImage("source_16.png");

    private AbstractTreeView panel;

    public ShowSourceAction(AbstractTreeView panel)
    {
        this.panel = panel;
        putValue(Action.NAME, "Show Source");
        putValue(Action.SHORT_DESCRIPTION, "Show source code of the selected node");
        putValue(Action.SMALL_ICON, SOURCE_ICON);
        setEnabled(false);
    }

    @Override
    public void performOnPath(TreePath path)
    {
        // A node that is not an AbstractNodeIcon makes this cast throw ClassCastException.
        AbstractNodeIcon abstractNodeIcon = (AbstractNodeIcon) path.getLastPathComponent();

        HeapClassData classInfo = abstractNodeIcon.getClassInfo();
        MethodInfo2 methodInfo = abstractNodeIcon.getMethodInfo();
        Session context = abstractNodeIcon.getContext();
        FrontendApplication.getInstance().openEntryReplacing(panel.getSession(), classInfo, methodInfo, context);
    }
}
