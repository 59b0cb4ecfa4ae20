/*
 * Base for columns of the probe event table; it keeps the event table model that each column reads
 * its frontend from. The getters for field name, value type, alignment and aggregation throw
 * unless a subclass overrides them, so only columns that override them may be used where those
 * values are asked for. When a chart range becomes a filter on a throughput model, the column sets
 * the linked view's time range instead of using the default filter.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.zendeno.agent.probe.data.ProbeEvent;
import com.zendeno.base.config.columns.ColumnWidthMode;
import com.zendeno.frontend.Frontend;
import com.zendeno.frontend.histogram.Display;
import com.zendeno.frontend.units.MetricKind;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.ui.table.rows.chart.data.ChartData;
import com.zendeno.frontend.ui.table.rows.chart.data.ChartFilter;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.k.h.hotspot.EventTable;
import com.zendeno.frontend.k.h.hotspot.ThroughputModel;
import com.zendeno.frontend.views.probes.hotspot.filter.ColumnFilter;

public abstract class AbstractProbeColumn extends ColumnDefinition<ProbeEvent> {
   private final EventTable<?, ?> model;

   protected AbstractProbeColumn(String label, EventTable<?, ?> model) {
      super(label);
      this.model = model;
   }

   public String getLabel() {
      return this.getDisplayName();
   }

   /**
    * Throws for any column that does not override it; LongColumn's tooltip calls it, for example.
    */
   public String getFieldName() {
      throw new UnsupportedOperationException();
   }

   protected EventTable<?, ?> getModel() {
      return this.model;
   }

   public StatisticsUnit getValueType() {
      throw new UnsupportedOperationException();
   }

   public ColumnWidthMode getAlignment() {
      throw new UnsupportedOperationException();
   }

   public MetricKind getAggregation() {
      throw new UnsupportedOperationException();
   }

   protected Frontend getProbeContext() {
      return this.model.getFrontend();
   }

   @Override
   public ChartFilter<ProbeEvent> createSetFilter(ChartData chartData) {
      // Only a ThroughputModel with a callback registered for this column takes the time-range
      // path; a null callback falls through to the superclass filter.
      if (this.model instanceof ThroughputModel) {
         ThroughputModel throughputModel = (ThroughputModel)this.model;
         long start = chartData.getStartTime();
         long end = chartData.getEndTime();
         ThroughputModel.Callback callback = throughputModel.findCallback(this);
         if (callback != null) {
            callback.apply(view -> {
               view.getTimeRange().setRange(start, end);
            });
            // The filter's undo step resets the display selection through the same callback,
            // undoing the range set just above.
            return new ColumnFilter(this, chartData, () -> {
               callback.apply(Display::resetSelection);
            });
         }
      }

      return super.createSetFilter(chartData);
   }
}
