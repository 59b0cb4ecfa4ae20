/*
 * Monitor table column that shows each event's duration through a DurationRenderer whose time unit
 * follows the MonitorStackView settings. refresh must be called after those settings change,
 * otherwise the old unit stays in effect.
 */
package com.zendeno.frontend.monitor.column;

import com.zendeno.core.model.ProfileEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.stacktrace.DurationRenderer;
import com.zendeno.frontend.d.b.grid.ColumnType;
import com.zendeno.frontend.result.table.RefreshableColumn;
import com.zendeno.frontend.monitors2.MonitorStackView;

import javax.swing.table.TableCellRenderer;

public class DurationColumn extends MonitorColumn implements RefreshableColumn {
   private MonitorStackView monitor;

   public DurationColumn(MonitorStackView monitor) {
      super(FrontendMessages.getMessage("duration.column"));
      this.monitor = monitor;
   }

   @Override
   public Long getValue(ProfileEvent o) {
      return this.getDuration(o);
   }

   @Override
   public ColumnType getType() {
      return ColumnType.DURATION;
   }

   public DurationRenderer getDurationRenderer() {
      // Casts the base class renderer, so the renderer made for the DURATION type must be a
      // DurationRenderer or this throws ClassCastException.
      return (DurationRenderer)super.getRenderer();
   }

   @Override
   protected int getDefaultWidth() {
      return 100;
   }

   @Override
   protected int getRowFactor() {
      return 2;
   }

   @Override
   public CalculationMode getCalculationMode() {
      return CalculationMode.CALCULATE;
   }

   /**
    * Shared by the cell value and the total contribution, so a subclass that overrides it changes
    * both in step.
    */
   protected long getDuration(ProfileEvent monitorInfo) {
      return monitorInfo.getDuration();
   }

   @Override
   public void refresh() {
      DurationRenderer renderer = this.getDurationRenderer();
      // Copies the current time unit into the renderer, reading the monitor's settings afresh on
      // each call.
      renderer.setTimeUnit(this.monitor.getSettings().getTimeUnit());
   }

   @Override
   protected long getTotalContribution(Object o) {
      // The object must be a ProfileEvent; anything else throws ClassCastException.
      return this.getDuration((ProfileEvent)o);
   }

   @Override
   public TableCellRenderer getRenderer() {
      return this.getDurationRenderer();
   }
}
