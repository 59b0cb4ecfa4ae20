/*
 * Table column that shows each flag entry's map key as a string cell, with a default width of 400.
 */
package com.zendeno.frontend.flags.columns;

import com.zendeno.agent.data.vm.FlagValue;
import com.zendeno.frontend.common.view.table.ColumnType;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.Map;

public class FlagNameColumn extends FlagColumn {

   public FlagNameColumn() {
      super(ProbeMessages.getString("flag.name.column"));
   }


   @Override
   public Object extractValue(Map.Entry<String, FlagValue> entry) {
      // The row is a map entry, so the key alone becomes the cell value and the FlagValue is not
      // read.
      return entry.getKey();
   }

   @Override
   public ColumnType getType() {
      return ColumnType.STRING;
   }

   @Override
   public int getDefaultWidth() {
      return 400;
   }

   @Override
   protected int getRowCount() {
      return -1;
   }

}
