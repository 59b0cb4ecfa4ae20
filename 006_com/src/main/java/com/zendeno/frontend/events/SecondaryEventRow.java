/*
 * Child table row for a secondary event; it differs from its base row only in the element name it
 * reports.
 */
package com.zendeno.frontend.events;

import com.zendeno.agent.probe.event.SecondaryEvent;
import com.zendeno.frontend.history.table.MonitorTableModel;

public class SecondaryEventRow extends ProbeEventRow {
  public SecondaryEventRow(SecondaryEvent event, MonitorTableModel model) {
    super(event, model);
  }

  @Override
  public String getElementName() {
    return "secondaryEvent";
  }
}
