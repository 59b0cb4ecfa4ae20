/*
 * Table column that shows each flag entry's origin, as reported by its FlagValue, as a string cell
 * with a default width of 200.
 */
package com.zendeno.frontend.flags.columns;

import com.zendeno.agent.data.vm.FlagValue;
import com.zendeno.frontend.common.view.table.ColumnType;
import com.zendeno.frontend.probes2.ProbeMessages;

import java.util.Map;

public class FlagOriginColumn extends FlagColumn {

   public FlagOriginColumn() {
      super(ProbeMessages.getString("flag.origin.column"));
   }

   @Override
   public Object extractValue(Map.Entry<String, FlagValue> entry) {
      // Reads the entry's value rather than its key.
      return entry.getValue().getOrigin();
   }

   @Override
   public ColumnType getType() {
      return ColumnType.STRING;
   }

   @Override
   public int getDefaultWidth() {
      return 200;
   }

}
