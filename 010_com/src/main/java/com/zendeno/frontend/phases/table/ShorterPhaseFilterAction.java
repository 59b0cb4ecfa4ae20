/*
 * Toolbar action that asks its PhasesTable to add a filter keeping phases no longer than the phase
 * in the selected row.
 */
package com.zendeno.frontend.phases.table;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.util.Comparison;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.awt.event.ActionEvent;

public class ShorterPhaseFilterAction extends ToolbarAction {

   private final PhasesTable table;

   public ShorterPhaseFilterAction(PhasesTable table) {
      this.table = table;
      setActionName(ProbeMessages.getString("shorter.phase.filter.action"));
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // No filter is added when no row is selected. LESS_THAN_OR_EQUAL places the duration in the
      // threshold's third argument.
      table.applyFilter(Comparison.LESS_THAN_OR_EQUAL);
   }

}
