/*
 * Wrapped string column showing each event's description text, with "<null>" for events that have
 * none. Its width comes from the nested view row height for the chosen expanded mode, and it
 * counts only when not expanded.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.zendeno.agent.probe.data.ProbeEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.table.rows.TreeTableRow;
import com.zendeno.frontend.controlobject.NestedView;
import com.zendeno.frontend.k.h.hotspot.EventTable;

public class DescriptionColumn extends AbstractProbeColumn {
   private final boolean expanded;

   public DescriptionColumn(boolean expanded, EventTable<?, ?> model) {
      super(FrontendMessages.get("description.column"), model);
      this.expanded = expanded;
      this.setWrapped(true);
      // shouldInitialize returns false, so initialize is called here, after the expanded flag and
      // wrapping are set.
      this.initialize();
   }

   @Override
   protected boolean shouldInitialize() {
      return false;
   }

   @Override
   public String extractValue(ProbeEvent event) {
      Object description = event.getDescription();
      return description == null ? "<null>" : description.toString();
   }

   @Override
   public int getDefaultWidth() {
      return NestedView.getRowHeight(this.expanded);
   }

   @Override
   protected int getRowCount() {
      return -1;
   }

   @Override
   public ColumnType getType() {
      return ColumnType.STRING;
   }

   @Override
   public String getTooltip(TreeTableRow value) {
      return "description";
   }

   @Override
   public boolean isCounting() {
      return !this.expanded;
   }
}
