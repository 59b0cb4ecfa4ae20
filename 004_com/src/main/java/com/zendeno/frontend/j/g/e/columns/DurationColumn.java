/*
 * Column that shows each event's duration with a DurationRenderer and reports CALCULATE
 * aggregation. Both getValue and getNumericValue go through durationOf, so a subclass that
 * overrides durationOf changes the shown value and the numeric value together.
 */
package com.zendeno.frontend.j.g.e.columns;

import com.welneria.framework.gui.table.StyledCellRenderer;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.DurationRenderer;
import com.zendeno.frontend.gui.table.columns.ColumnDescriptor;
import com.zendeno.frontend.gui.table.columns.ContentElement;
import com.zendeno.frontend.gui.table.columns.TableContext;

public class DurationColumn extends EventColumn {
   public DurationColumn() {
      super(FrontendMessages.getMessage("duration.column"));
   }

   @Override
   public Long getValue(ProbeEvent event) {
      return this.durationOf(event);
   }

   @Override
   protected ContentElement getContentType() {
      return ContentElement.CUSTOM;
   }

   @Override
   protected StyledCellRenderer createRenderer() {
      return new DurationRenderer();
   }

   @Override
   public ColumnDescriptor.Aggregation getAggregation() {
      return ColumnDescriptor.Aggregation.CALCULATE;
   }

   protected long durationOf(ProbeEvent event) {
      return event.getDuration();
   }

   @Override
   public String getKey(TableContext element) {
      return "duration";
   }

   @Override
   protected long getNumericValue(Object value) {
      // The value is cast to ProbeEvent, so it must be the event itself and not the Long from
      // getValue, or a ClassCastException is thrown.
      return this.durationOf((ProbeEvent)value);
   }
}
