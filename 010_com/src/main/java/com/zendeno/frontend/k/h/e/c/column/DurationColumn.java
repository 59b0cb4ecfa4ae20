/*
 * Long-valued column for event durations, tied to a ThroughputModel. Its renderer is the
 * superclass renderer cast to DurationModel. refresh sets that model's time format for the current
 * snapshot's time resolution. The getters report a time value, automatic width mode and duration
 * aggregation, under the field name duration.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.zendeno.agent.probe.data.ProbeEvent;
import com.zendeno.base.config.columns.ColumnWidthMode;
import com.zendeno.base.config.columns.StandardWidthMode;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.ui.table.DurationModel;
import com.zendeno.frontend.units.MetricKind;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.table.rows.Refreshable;
import com.zendeno.frontend.statistics.view.StatisticsUnit;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.k.h.hotspot.EventTable;
import com.zendeno.frontend.k.h.hotspot.ThroughputModel;

import javax.swing.table.TableCellRenderer;

public class DurationColumn extends LongColumn implements Refreshable {
   public DurationColumn(ThroughputModel model) {
      super(FrontendMessages.get("duration.column"), model);
   }

   @Override
   public ColumnType getType() {
      return ColumnType.DURATION;
   }

   public DurationModel getDurationModel() {
      // Throws ClassCastException unless the inherited renderer is a DurationModel; getRenderer
      // returns this same object.
      return (DurationModel)super.getRenderer();
   }

   public long getDuration(ProbeEvent event) {
      return event.getDuration();
   }

   /**
    * The constructor accepts only a ThroughputModel, so this cast holds for every instance.
    */
   protected ThroughputModel getEventModel() {
      return (ThroughputModel)super.getModel();
   }

   @Override
   public void refresh() {
      ThroughputModel model = this.getEventModel();
      // The time resolution of the session's snapshot selects a format from the model's time
      // format, and that format is set on the renderer.
      this.getDurationModel().setDuration(model.getTimeFormat().forResolution(model.getSession().getSnapshot().getTimeResolution()));
   }

   @Override
   public String getLabel() {
      return ProbeMessages.getString("event.duration");
   }

   @Override
   public String getFieldName() {
      return "duration";
   }

   @Override
   public StatisticsUnit getValueType() {
      return StatisticsUnit.TIME;
   }

   @Override
   public ColumnWidthMode getAlignment() {
      return StandardWidthMode.AUTOMATIC;
   }

   @Override
   public MetricKind getAggregation() {
      return MetricKind.DURATION;
   }

   @Override
   protected EventTable<?, ?> getModel() {
      return this.getEventModel();
   }

   @Override
   public long getLongValue(ProbeEvent event) {
      return this.getDuration(event);
   }

   @Override
   public TableCellRenderer getRenderer() {
      return this.getDurationModel();
   }
}
