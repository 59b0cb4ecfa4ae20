/*
 * Table column showing one additional-data attribute of each probe event, picked by index, with
 * its title, long-text mode and content type taken from the descriptor.
 */
package com.zendeno.frontend.j.g.e.columns;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.agent.probe.structures.AdditionalDataDescriptor;
import com.zendeno.frontend.display.probes.common.ProbeColumns;
import com.zendeno.frontend.gui.table.columns.ContentElement;
import com.zendeno.frontend.gui.table.columns.TableContext;

public class AdditionalDataColumn extends EventColumn {
   private AdditionalDataDescriptor probe;
   private int dataIndex;

   public AdditionalDataColumn(AdditionalDataDescriptor probe, int dataIndex) {
      super(probe.getName());
      this.probe = probe;
      this.dataIndex = dataIndex;
      this.setLongText(probe.isLongText());
      // initColumn runs last, after the descriptor, index and long-text mode are set.
      this.initColumn();
   }

   @Override
   protected boolean isOptional() {
      return false;
   }

   @Override
   public Object getValue(ProbeEvent event) {
      // dataIndex selects the attribute slot on the event; no range check is made here.
      return event.getAttribute(this.dataIndex);
   }

   @Override
   public int getPreferredWidth() {
      return 150;
   }

   @Override
   protected int getPriority() {
      // Long-text data gets priority -1, the same as DescriptionColumn, and other data gets 3.
      return this.probe.isLongText() ? -1 : 3;
   }

   @Override
   protected ContentElement getContentType() {
      return ProbeColumns.contentTypeOf(this.probe);
   }

   @Override
   public String getKey(TableContext element) {
      return "additionalData";
   }
}
