/*
 * Column that shows each event's duration under the open-since title, drawn with a
 * DurationRenderer. Unlike DurationColumn it overrides no aggregation and has no durationOf hook,
 * so a subclass cannot redirect its value.
 */
package com.zendeno.frontend.j.g.e.columns;

import com.welneria.framework.gui.table.StyledCellRenderer;
import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.base.DurationRenderer;
import com.zendeno.frontend.gui.table.columns.ContentElement;
import com.zendeno.frontend.gui.table.columns.TableContext;

public class OpenSinceColumn extends EventColumn {
   public OpenSinceColumn() {
      super(FrontendMessages.getMessage("open.since.column"));
   }

   @Override
   public Long getValue(ProbeEvent event) {
      // Boxed as a Long so the DurationRenderer receives the raw duration.
      return event.getDuration();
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
   public String getKey(TableContext element) {
      return "openSince";
   }
}
