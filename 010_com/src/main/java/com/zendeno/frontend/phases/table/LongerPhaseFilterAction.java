/*
 * Toolbar action that asks its PhasesTable to add a filter keeping phases at least as long as the
 * phase in the selected row.
 */
package com.zendeno.frontend.phases.table;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.util.Comparison;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.awt.event.ActionEvent;

public class LongerPhaseFilterAction extends ToolbarAction {

   private final PhasesTable table;

   public LongerPhaseFilterAction(PhasesTable table) {
      this.table = table;
      setActionName(ProbeMessages.getString("longer.phase.filter.action"));
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // PhasesTable.applyFilter adds nothing when no row is selected.
      table.applyFilter(Comparison.GREATER_THAN_OR_EQUAL);
   }

}
