/*
 * Tree view for the biggest-objects tree map; it differs from its base only by supplying
 * BiggestObjectsTreeMapDetails as its details component.
 */
package com.zendeno.frontend.heapwalker.biggestobjects;

import com.zendeno.frontend.common.ui.views.ProfileTreeView;
import com.zendeno.frontend.common.ui.views.TreeViewDetails;

public class BiggestObjectsTreeMapView extends ProfileTreeView
{
   public BiggestObjectsTreeMapView(BiggestObjectsView biggestObjectsView, BiggestObjectsTreeModel model)
   {
      super(biggestObjectsView, model);
   }
   
   @Override
   protected TreeViewDetails createViewDetails()
   {
      return new BiggestObjectsTreeMapDetails(this);
   }
}
