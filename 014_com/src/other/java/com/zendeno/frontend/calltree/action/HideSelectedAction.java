/*
 * Action that hides selected call tree nodes by passing their paths to the view's runOnPaths;
 * single and multiple selections take the same route.
 */
package com.zendeno.frontend.calltree.action;

import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.tree.action.TreeAction;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

/**
 * Action for hiding the selected nodes in the call tree view.
 */
public class HideSelectedAction extends TreeAction {
  private static final Object smallIcon = IconLoader.loadImage("element_delete_16.png");
  private static final Object largeIcon = IconLoader.loadImage("element_delete_24.png");

  private AbstractCallTreeView view;

  public HideSelectedAction(AbstractCallTreeView view) {
    this.view = view;

    putValue(NAME, "Hide Selected");
    putValue(SMALL_ICON, smallIcon);
    putValue("largeIcon", largeIcon);
    putValue(SHORT_DESCRIPTION, "Hide the selected nodes");
    // Bound to the Delete key with no modifiers, the same stroke RemoveSubTreeAction uses.
    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
    // The toolbar text is given as two separate words rather than one string.
    putValue("toolbarText", new String[]{"Hide", "Selected"});
  }

  @Override
  public void actOnPath(TreePath path) {
    view.runOnPaths(new TreePath[]{path});
  }

  @Override
  public boolean isMultiSelect() {
    return true;
  }

  @Override
  protected void actOnPaths(TreePath[] paths) {
    view.runOnPaths(paths);
  }
}
