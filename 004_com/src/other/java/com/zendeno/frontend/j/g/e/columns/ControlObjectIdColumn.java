/*
 * Column, hidden at first, that shows each event's id and is titled with the probe set's event
 * name followed by the localized id label.
 */
package com.zendeno.frontend.j.g.e.columns;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.display.probes.ProbeSet;
import com.zendeno.frontend.gui.table.columns.ContentElement;
import com.zendeno.frontend.gui.table.columns.TableContext;

public class ControlObjectIdColumn extends EventColumn {
   public ControlObjectIdColumn(ProbeSet probeSet) {
      // The title is fixed at construction, so a later change to the event name does not reach it.
      super(probeSet.getEventName() + " " + FrontendMessages.getMessage("id.column"));
   }

   @Override
   public Integer getValue(ProbeEvent event) {
      // The id is returned as an Integer although the content type is declared as STRING.
      return event.getId();
   }

   @Override
   public int getPreferredWidth() {
      return 50;
   }

   @Override
   protected ContentElement getContentType() {
      return ContentElement.STRING;
   }

   @Override
   public boolean isInitiallyHidden() {
      return true;
   }

   @Override
   public String getKey(TableContext element) {
      return "controlObjectId";
   }
}
