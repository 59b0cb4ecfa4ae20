/*
 * Common base for the phase table columns; it only passes the column's display name to
 * ColumnDefinition over Phase rows.
 */
package com.zendeno.frontend.phases.table.columns;

import com.zendeno.agent.data.vm.Phase;
import com.zendeno.frontend.table.rows.ColumnDefinition;

public abstract class PhaseColumn extends ColumnDefinition<Phase> {

   public PhaseColumn(String name) {
      super(name);
   }

}
