/*
 * Base type that fixes the row type of event table columns to ProbeEvent.
 */
package com.zendeno.frontend.j.g.e.columns;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.gui.table.columns.ColumnDescriptor;

public abstract class EventColumn extends ColumnDescriptor<ProbeEvent> {
   protected EventColumn(String name) {
      super(name);
   }
}
