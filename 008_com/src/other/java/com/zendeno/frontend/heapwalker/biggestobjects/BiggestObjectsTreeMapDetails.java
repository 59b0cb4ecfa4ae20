/*
 * Details panel for the biggest-objects tree map that draws the object context-menu entries before
 * the inherited ones. The tree view's owner must be a BiggestObjectsView, and buildDetails runs
 * only once the menu helper exists.
 */
package com.zendeno.frontend.heapwalker.biggestobjects;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.common.ui.views.ProfileTreeView;
import com.zendeno.frontend.common.ui.views.TreeViewDetails;
import com.zendeno.frontend.objecttree.view.ObjectContextMenu;

public class BiggestObjectsTreeMapDetails extends TreeViewDetails
{
   private ObjectContextMenu treeMapRenderer;

   public BiggestObjectsTreeMapDetails(ProfileTreeView treeView)
   {
      super(treeView, false);
      BiggestObjectsView view = (BiggestObjectsView) treeView.getOwnerView();
      treeMapRenderer = new ObjectContextMenu(view);
      buildDetails();
   }

   @Override
   protected void drawCell(MenuBuilder builder)
   {
      treeMapRenderer.drawCell(builder);
      super.drawCell(builder);
   }
}
