/*
 * Base for columns whose value is a long: getLongValue supplies it, getValue boxes it,
 * extractValue hands it to the table, and aggregates are calculated. The tooltip key is
 * getFieldName, which throws in AbstractProbeColumn unless a subclass overrides it.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.zendeno.agent.probe.data.ProbeEvent;
import com.zendeno.frontend.table.rows.TreeTableRow;
import com.zendeno.frontend.k.h.hotspot.EventTable;

public abstract class LongColumn extends AbstractProbeColumn {
   public LongColumn(String label, EventTable<?, ?> model) {
      super(label, model);
   }

   public Long getValue(ProbeEvent event) {
      return this.getLongValue(event);
   }

   @Override
   public AggregateMode getAggregateMode() {
      return AggregateMode.CALCULATE;
   }

   @Override
   public String getTooltip(TreeTableRow value) {
      return this.getFieldName();
   }

   @Override
   public Object extractValue(ProbeEvent event) {
      return this.getValue(event);
   }
}
