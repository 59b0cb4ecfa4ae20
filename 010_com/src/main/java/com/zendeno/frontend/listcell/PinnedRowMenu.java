/*
 * Builds the context menu for a pinned row cache's rows: a separator, then the cache's pin action,
 * and for a pinned cache also the unpin-all action, all at low priority.
 */
package com.zendeno.frontend.listcell;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.data.DataRecord;

public abstract class PinnedRowMenu<R extends DataRecord> extends DetailPopup<R> {
   public PinnedRowMenu(PinnedRowCache<?, ?, R, ?> cache) {
      super(cache);
   }

   protected PinnedRowCache<?, ?, R, ?> getPinnedCache() {
      return (PinnedRowCache<?, ?, R, ?>) super.getOwner();
   }

   @Override
   protected void configureMenu(MenuBuilder menu) {
      menu.addSeparator(MenuBuilder.PRIORITY_LOW);

      PinnedRowCache<?, ?, R, ?> cache = getPinnedCache();
      menu.addAction(cache.getLeftCache(), MenuBuilder.PRIORITY_LOW);

      // unpinning all rows is only offered when more than one row is pinned
      if (cache.isPinned()) {
         // The parent's map holds the pinned records, so the count is of rows pinned, e.g. 2 shows
         // the action and 1 does not.
         if (cache.getParentCache().getPinnedRowCount() > 1) {
            menu.addAction(cache.getRightCache(), MenuBuilder.PRIORITY_LOW);
         }
      }
   }

   @Override
   protected TableView getOwner() {
      // The owner is the pinned cache passed to the constructor.
      return getPinnedCache();
   }
}
