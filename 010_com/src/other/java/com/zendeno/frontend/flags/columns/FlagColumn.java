/*
 * Shared base for the flag table columns, whose rows are map entries from a flag name to its
 * FlagValue; it only passes on the display name.
 */
package com.zendeno.frontend.flags.columns;

import com.zendeno.agent.data.vm.FlagValue;
import com.zendeno.frontend.table.rows.ColumnDefinition;

import java.util.Map;

public abstract class FlagColumn extends ColumnDefinition<Map.Entry<String, FlagValue>> {

   public FlagColumn(String name) {
      super(name);
   }

}
