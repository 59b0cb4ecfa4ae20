/*
 * Table row wrapping one probe event. Two rows are equal when their event table model judges their
 * events to be the same event.
 */
package com.zendeno.frontend.events.views;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.frontend.gui.components.table.NodeTableModel;
import com.zendeno.frontend.gui.components.table.TableNode;

public class EventRow extends TableNode<ProbeEvent> {

  public EventRow(ProbeEvent event, EventTableModel model) {
    super(event, model);
  }

  public EventTableModel getEventTableModel() {
    return (EventTableModel)super.getModel();
  }

  @Override
  public boolean equals(Object o) {
    // Equality is decided by this row's model, not the other row's, and can hold for distinct
    // event objects.
    return o instanceof EventRow && getEventTableModel().isSameEvent(((EventRow)o).getObject(), getObject());
  }

  @Override
  public String getTypeName() {
    return "event";
  }

  @Override
  public NodeTableModel getModel() {
    return getEventTableModel();
  }
}
