/*
 * String column showing each flag entry's value, taken from its FlagValue, with a default width of
 * 400.
 */
package com.zendeno.frontend.flags.columns;

import com.zendeno.agent.data.vm.FlagValue;
import com.zendeno.frontend.common.view.table.ColumnType;
import com.zendeno.frontend.views.runtime.Messages;

import java.util.Map;

public class FlagValueColumn extends FlagColumn {

   public FlagValueColumn() {
      super(Messages.getString("flag.value.column"));
   }


   @Override
   public Object extractValue(Map.Entry<String, FlagValue> entry) {
      return entry.getValue().getValue();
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

   @Override
   protected int compareNonNull(Comparable o1, Comparable o2) {
      // Sorting compares the toString forms, so values of different Comparable types can be
      // ordered. As text, 10 sorts before 9.
      return o1.toString().compareTo(o2.toString());
   }

}
