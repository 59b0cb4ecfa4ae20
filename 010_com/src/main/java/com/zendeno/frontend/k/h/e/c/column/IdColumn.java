/*
 * Sortable ID column showing each event's integer id, 50 pixels wide by default, with
 * controlObjectId as its tooltip key.
 */
package com.zendeno.frontend.k.h.e.c.column;

import com.zendeno.agent.probe.data.ProbeEvent;
import com.zendeno.frontend.table.rows.ColumnType;
import com.zendeno.frontend.table.rows.TreeTableRow;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.k.h.hotspot.EventTable;

public class IdColumn extends AbstractProbeColumn {
   public IdColumn(ProbeDescriptor descriptor, EventTable<?, ?> model) {
      // The label joins the probe name and the localized id text with a space, so a probe named P
      // gets "P" followed by the id text.
      super(descriptor.getProbeName() + " " + CommonViewsMessages.getString("id.column"), model);
   }

   @Override
   public Integer extractValue(ProbeEvent event) {
      return event.getId();
   }

   @Override
   public int getDefaultWidth() {
      return 50;
   }

   @Override
   public ColumnType getType() {
      return ColumnType.ID;
   }

   @Override
   public boolean isSortable() {
      return true;
   }

   @Override
   public String getTooltip(TreeTableRow value) {
      return "controlObjectId";
   }
}
