/*
 * Integer column showing each phase's level, pinned by PhaseTableModel, with an ascending sort
 * key.
 */
package com.zendeno.frontend.phases.table.columns;

import com.zendeno.agent.data.vm.Phase;
import com.zendeno.frontend.common.view.table.ColumnType;
import com.zendeno.frontend.table.rows.SortOrder;
import com.zendeno.frontend.probes2.ProbeMessages;

public class PhaseLevelColumn extends PhaseColumn {

   public PhaseLevelColumn() {
      super(ProbeMessages.getString("phase.level.column"));
   }

   @Override
   public Object extractValue(Phase phase) {
      // The level is returned as it is, so both display and sorting use the raw number.
      return phase.getLevel();
   }

   @Override
   public ColumnType getType() {
      return ColumnType.INTEGER_NUMBER;
   }

   @Override
   public SortOrder getSortKey() {
      return SortOrder.ASCENDING;
   }

}
