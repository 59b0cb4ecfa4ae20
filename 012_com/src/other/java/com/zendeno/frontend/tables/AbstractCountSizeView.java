/*
 * Table base that shows items either by instance count or by size, swapping which one is primary
 * and which is secondary according to isCountMode. Subclasses supply countOf and sizeOf. Headers,
 * units and values all follow the same mode: in count mode the primary column is "Instance count"
 * with COUNT and countOf, and the secondary column is "Size" with SIZE and sizeOf; size mode is
 * the reverse. With no session the mode is always count; otherwise it follows the primary measure
 * of the selected ViewSettings.
 */
package com.zendeno.frontend.tables;

import com.zendeno.frontend.settings.ViewSettings;
import com.zendeno.frontend.chart.options.MemoryMetric;
import com.zendeno.frontend.chart.options.Unit;
import com.zendeno.frontend.table.SortableTablePanel;

public abstract class AbstractCountSizeView extends BaseStatsTable {
   public AbstractCountSizeView(SortableTablePanel panel, boolean flag) {
      super(panel, flag);
   }

   protected abstract long countOf(Object item);

   protected abstract long sizeOf(Object item);

   /**
    * The size scale is returned only for whichever column shows size: it is primary in size mode,
    * and getCountDetails returns it for the secondary column in count mode.
    */
   protected Unit getInstanceDetails() {
      return this.isCountMode()?null:this.getSelectedNode().getSizeScale();
   }

   protected Unit getCountDetails() {
      return this.isCountMode()?this.getSelectedNode().getSizeScale():null;
   }

   protected String getNameHeader() {
      return "Name";
   }

   protected final String getPrimaryHeader() {
      return this.isCountMode()?this.getCountLabel():this.getSizeLabel();
   }

   protected final String getSecondaryHeader() {
      return this.isCountMode()?this.getSizeLabel():this.getCountLabel();
   }

   protected MeasureUnit getPrimaryUnit() {
      return this.isCountMode()?MeasureUnit.COUNT:MeasureUnit.SIZE;
   }

   protected MeasureUnit getSecondaryUnit() {
      return this.isCountMode()?MeasureUnit.SIZE:MeasureUnit.COUNT;
   }

   protected String getCountLabel() {
      return "Instance count";
   }

   protected String getSizeLabel() {
      return "Size";
   }

   protected long getPrimaryValue(Object item) {
      return this.isCountMode()?this.countOf(item):this.sizeOf(item);
   }

   protected long getSecondaryValue(Object item) {
      return this.isCountMode()?this.sizeOf(item):this.countOf(item);
   }

   protected boolean isCountMode() {
      // getSelectedNode is only reached when a session exists, and the selected item must then be
      // a ViewSettings or the cast fails.
      return !this.getTablePanel().getModel().hasSession()?true:this.getSelectedNode().getPrimaryMeasure() == MemoryMetric.COUNT;
   }

   protected ViewSettings getSelectedNode() {
      return (ViewSettings)this.getTablePanel().getSelectedItem();
   }
}
