/*
 * A list selection model that ignores added intervals while its holder reports the selection as
 * locked. Only addSelectionInterval is overridden; other selection calls are left as they are.
 */
package com.welneria.framework.gui.selector.table;

import javax.swing.DefaultListSelectionModel;

public class LockableSelectionModel extends DefaultListSelectionModel {
   private SelectionLockHolder table;

   public LockableSelectionModel(SelectionLockHolder table) {
      this.table = table;
   }

   @Override
   public void addSelectionInterval(int index0, int index1) {
      if (table.isSelectionLocked()) {
         return;
      }
      super.addSelectionInterval(index0, index1);
   }
}
