/*
 * Tree action that passes the method of the selected node to the session frame to be added as an
 * exceptional method. The host window is passed along as the parent.
 */
package com.zendeno.frontend.views.common.calltree2.actions;

import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.tree.AbstractNodeIcon;
import com.zendeno.frontend.tree.action.AbstractTreeAction;

import javax.swing.Icon;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class AddExceptionalMethodAction extends AbstractTreeAction {
  
  private AbstractCallTreeView treePanel;
  public static final Icon exceptionalIcon = FrontendUtil.loadImage("exceptional_16.png");

  public AddExceptionalMethodAction(AbstractCallTreeView treePanel) {
    this.treePanel = treePanel;
    putValue(NAME, "Add As Exceptional Method");
    putValue(SHORT_DESCRIPTION, "Add the selected method as an exceptional method");
    putValue(SMALL_ICON, exceptionalIcon);
    // Starts disabled; enabling is left to whatever tracks the tree selection.
    setEnabled(false);
  }

  @Override
  public void performOnPath(TreePath path) {
    // The path's last component must be an AbstractNodeIcon, otherwise the cast throws.
    AbstractNodeIcon node = (AbstractNodeIcon) path.getLastPathComponent();
    MethodInfo2 miu = node.getMethodInfo();
    ((FrontendFrame)treePanel.getSession()).addExceptionalMethod(miu, treePanel.getHostWindow());
  }
}
