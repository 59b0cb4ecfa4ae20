/*
 * Tree action that hides the selected call tree nodes through the view. The Delete key triggers
 * it.
 */
package com.zendeno.frontend.views.common.calltree2.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.tree.action.AbstractTreeAction;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

@SuppressWarnings("serial")
public class HideSelectedAction extends AbstractTreeAction {
  
  private static final Object hideIcon = FrontendUtil.loadImage("element_delete_16.png");
  private static final Object hideLargeIcon = FrontendUtil.loadImage("element_delete_24.png");
  
  private AbstractCallTreeView treePanel;

  public HideSelectedAction(AbstractCallTreeView treePanel) {
    this.treePanel = treePanel;
    putValue(NAME, "Hide Selected");
    putValue(SMALL_ICON, hideIcon);
    putValue("largeIcon", hideLargeIcon);
    putValue(SHORT_DESCRIPTION, "Hide the selected nodes");
    // Delete with no modifiers.
    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    putValue("toolbarText", new String[] {"Hide", "Selected"});
  }

  @Override
  public void performOnPath(TreePath path) {
    treePanel.hideNodes(new TreePath[] {path});
  }

  @Override
  public boolean isMultiSelect() {
    return true;
  }

  @Override
  protected void performOnPaths(TreePath[] paths) {
    treePanel.hideNodes(paths);
  }
}
