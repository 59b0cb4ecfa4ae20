/*
 * Builds the popup menu of the biggest-objects tree, placing the object entries from an
 * ObjectPopupMenu ahead of the generic tree-view entries.
 */
package com.zendeno.frontend.heapwalker.biggest;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.tree.view.TreeViewPanel;
import com.zendeno.frontend.tree.view.TreeViewPopupMenu;
import com.zendeno.frontend.tree.objects.ObjectPopupMenu;

public class ObjectTreeMenuHandler extends TreeViewPopupMenu {
  
  private ObjectPopupMenu objectTreeFilter;
  
  /**
   * Constructor.
   * @param owner owning tree panel
   */
  public ObjectTreeMenuHandler(TreeViewPanel owner) {
    super(owner, false);
    // The owner panel must belong to a BiggestObjectsView, or this cast throws ClassCastException.
    BiggestObjectsView view = (BiggestObjectsView) owner.getOwner();
    objectTreeFilter = new ObjectPopupMenu(view);
    // Runs after objectTreeFilter is assigned, since populate uses that field.
    initialize();
  }
  
  /* (non-Javadoc)
   * @see com.zendeno.frontend.tree.view.TreeViewPopupMenu#populate(com.welneria.framework.gui.toolbar.MenuBuilder)
   */
  @Override
  protected void populate(MenuBuilder mb) {
    objectTreeFilter.populate(mb);
    super.populate(mb);
  }
}
