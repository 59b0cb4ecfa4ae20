package com.zendeno.frontend.heapwalker.biggest;

import com.zendeno.frontend.tree.view.TreeViewPanel;
import com.zendeno.frontend.tree.view.TreeViewPopupMenu;

/**
 * Tree view tab for the biggest-objects view, using the object popup menu.
 */
public class ObjectTreeTabPanel extends TreeViewPanel {

  /**
   * Constructor.
   * @param view the view to work with
   * @param model the model to use
   */
  public ObjectTreeTabPanel(BiggestObjectsView view, ObjectTreeModel model) {
    super(view, model);
  }

  /* (non-Javadoc)
   * @see com.zendeno.frontend.tree.view.TreeViewPanel#createPopupMenu()
   */
  @Override
  protected TreeViewPopupMenu createPopupMenu() {
    // The owner of this panel must be a BiggestObjectsView, which the menu handler casts to.
    return new ObjectTreeMenuHandler(this);
  }
}
