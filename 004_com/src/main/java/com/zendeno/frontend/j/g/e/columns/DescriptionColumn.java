/*
 * Long-text column that shows each event's descriptor object as text in a 400-wide cell.
 */
package com.zendeno.frontend.j.g.e.columns;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.gui.table.columns.ContentElement;
import com.zendeno.frontend.gui.table.columns.TableContext;

public class DescriptionColumn extends EventColumn {
   public DescriptionColumn() {
      super(FrontendMessages.getMessage("description.column"));
      // Marked as long text here, while AdditionalDataColumn takes the same setting from its
      // descriptor.
      this.setLongText(true);
   }

   @Override
   public String getValue(ProbeEvent event) {
      Object description = event.getDescriptor();
      // A null descriptor shows as the literal text <null> instead of an empty cell; any other
      // object appears through its toString.
      return description == null ? "<null>" : description.toString();
   }

   @Override
   public int getPreferredWidth() {
      return 400;
   }

   @Override
   protected int getPriority() {
      return -1;
   }

   @Override
   protected ContentElement getContentType() {
      return ContentElement.STRING;
   }

   @Override
   public String getKey(TableContext element) {
      return "description";
   }
}
