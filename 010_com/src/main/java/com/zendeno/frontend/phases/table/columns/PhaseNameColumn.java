/*
 * String column showing each phase's name with a default width of 400. It reports -1 from
 * getRowCount, as the flag name and flag value columns do.
 */
package com.zendeno.frontend.phases.table.columns;

import com.zendeno.agent.data.vm.Phase;
import com.zendeno.frontend.common.view.table.ColumnType;
import com.zendeno.frontend.probes2.ProbeMessages;

public class PhaseNameColumn extends PhaseColumn {

   public PhaseNameColumn() {
      super(ProbeMessages.getString("phase.name.column"));
   }

   @Override
   public Object extractValue(Phase phase) {
      return phase.getName();
   }

   @Override
   public ColumnType getType() {
      return ColumnType.STRING;
   }

   @Override
   protected int getDefaultWidth() {
      return 400;
   }

   @Override
   protected int getRowCount() {
      return -1;
   }

}
