/*
 * Shows each event record's type as text. It looks up the record's type index in the probe's array
 * of event type names, and falls back to a placeholder when the index lies outside that array.
 */
package com.zendeno.frontend.events.columns;

import com.zendeno.agent.probe.ProbeDefinition;
import com.zendeno.core.heap.EventRecord;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.b.grid.ColumnType;

public class EventTypeColumn extends EventColumn {

  private ProbeDefinition probe;

  public EventTypeColumn(ProbeDefinition probe) {
    super(FrontendMessages.getMessage("type.column"));
    this.probe = probe;
  }

  @Override
  public boolean isTypeFlagged() {
    return false;
  }

  @Override
  public Object getValue(EventRecord row) {
    String[] types = probe.getEventMetaData().getEventTypeNames();
    int index = row.getTypeIndex();
    // A negative index, or one at or past the array length (index 4 with four names), yields
    // "<unknown>" instead of throwing.
    if (index < 0 || index >= types.length) {
      return "<unknown>";
    }
    else {
      return types[index];
    }
  }

  @Override
  public ColumnType getType() {
    return ColumnType.STRING;
  }

  @Override
  protected int getDefaultWidth() {
    return 150;
  }

  @Override
  protected int getRowFactor() {
    return 3;
  }
}
