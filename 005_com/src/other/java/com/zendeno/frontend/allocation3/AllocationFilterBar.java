/*
 * Adds the owner panel's settings and site filter actions and then a spacer to the inherited menu,
 * all at medium priority.
 */
package com.zendeno.frontend.allocation3;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;

public class AllocationFilterBar extends AllocationViewMenu {

   public AllocationFilterBar(AllocationCallTreePanel owner) {
      super(owner);
   }

   @Override
   protected void populate(MenuBuilder result) {
      super.populate(result);

      // The cast expects the owner to be the AllocationCallTreePanel given to the constructor.
      AllocationCallTreePanel owner = (AllocationCallTreePanel) getOwner();
      result.addAction(owner.getSettings(), MenuBuilder.PRIORITY_MEDIUM);
      result.addAction(owner.getSiteFilter(), MenuBuilder.PRIORITY_MEDIUM);
      result.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
   }

}
