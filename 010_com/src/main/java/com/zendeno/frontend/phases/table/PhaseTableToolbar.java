/*
 * Popup menu for the phases table. It holds the table's longer and shorter filter actions at high
 * priority, then a separator, then a low-priority size-adjustment item built on the table's model.
 */
package com.zendeno.frontend.phases.table;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.export.PopupWindow;
import com.zendeno.frontend.common.view.SizeAdjustableWindow;

public class PhaseTableToolbar extends PopupWindow {

   private final PhasesTable table;

   public PhaseTableToolbar(PhasesTable table) {
      this.table = table;

      // fillMenu reads table, so table is assigned before initialize runs.
      initialize();
   }

   @Override
   protected void fillMenu(MenuBuilder builder) {
      builder.addAction(table.getLongerAction(), MenuBuilder.PRIORITY_HIGH);
      builder.addAction(table.getShorterAction(), MenuBuilder.PRIORITY_HIGH);
      builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
      builder.addItem(new SizeAdjustableWindow(table.getPhaseTableModel(), false), MenuBuilder.PRIORITY_LOW);
   }

}
