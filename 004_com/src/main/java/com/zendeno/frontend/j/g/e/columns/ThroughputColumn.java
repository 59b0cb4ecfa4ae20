/*
 * Column that shows each event's throughput with a ThroughputRenderer and reports CALCULATE
 * aggregation. Both getValue and getNumericValue call throughputOf, so overriding it changes the
 * shown value and the numeric value together.
 */
package com.zendeno.frontend.j.g.e.columns;

import com.welneria.framework.gui.table.StyledCellRenderer;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.probes.common.ThroughputRenderer;
import com.zendeno.frontend.gui.table.columns.ColumnDescriptor;
import com.zendeno.frontend.gui.table.columns.ContentElement;
import com.zendeno.frontend.gui.table.columns.TableContext;

public class ThroughputColumn extends EventColumn {
   public ThroughputColumn() {
      super(FrontendMessages.getMessage("throughput.column"));
   }

   @Override
   public Long getValue(ProbeEvent event) {
      // Boxed to a Long for the table while getNumericValue uses the same primitive value.
      return this.throughputOf(event);
   }

   @Override
   protected ContentElement getContentType() {
      return ContentElement.CUSTOM;
   }

   @Override
   protected StyledCellRenderer createRenderer() {
      return new ThroughputRenderer();
   }

   @Override
   public ColumnDescriptor.Aggregation getAggregation() {
      return ColumnDescriptor.Aggregation.CALCULATE;
   }

   protected long throughputOf(ProbeEvent event) {
      return event.getThroughput();
   }

   @Override
   public String getKey(TableContext element) {
      return "throughput";
   }

   @Override
   protected long getNumericValue(Object value) {
      // The value is cast to ProbeEvent, so the caller must pass the event itself, not the Long
      // from getValue.
      return this.throughputOf((ProbeEvent)value);
   }
}
