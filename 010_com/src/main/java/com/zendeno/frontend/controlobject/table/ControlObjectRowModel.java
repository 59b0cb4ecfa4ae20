/*
 * Column model with exactly one row, the control object given to the constructor. Its columns are
 * a transposed header column, one EventColumn per additional data definition marked as shown in
 * details, and a TypeColumn when the event metadata has type names. ControlObjectTable transposes
 * it into a property list.
 */
package com.zendeno.frontend.controlobject.table;

import com.zendeno.agent.probe.ProbeMetaData;
import com.zendeno.agent.probe.structures.AdditionalDataDefinition;
import com.zendeno.core.probes.ControlObject;
import com.zendeno.frontend.views.probes.ProbeDescriptor;
import com.zendeno.frontend.k.h.d.columns.EventColumn;
import com.zendeno.frontend.k.h.d.columns.TransposedHeaderColumn;
import com.zendeno.frontend.k.h.d.columns.TypeColumn;
import com.zendeno.frontend.table.rows.ColumnDefinition;
import com.zendeno.frontend.table.rows.ColumnModel;

import java.util.ArrayList;
import java.util.List;

public class ControlObjectRowModel extends ColumnModel<ControlObject> {

  private ProbeDescriptor probe;

  public ControlObjectRowModel(ControlObjectHeapWalker walker, ProbeDescriptor probe, ControlObject controlObject) {
    super(walker);
    this.probe = probe;
    initialize();
    List<ControlObject> rows = new ArrayList<>();
    rows.add(controlObject);
    setRows(rows);
  }

  @Override
  protected boolean isSortable() {
    return false;
  }

  @Override
  protected void addColumns(List<ColumnDefinition<ControlObject>> columns) {
    columns.add(new TransposedHeaderColumn());
    ProbeMetaData metaData = probe.getMetaData();
    // Counts every definition, including the ones skipped, so each EventColumn keeps its position
    // in the full list. For example, with A hidden and B shown, B gets index 1.
    int eventIndex = 0;
    for (AdditionalDataDefinition eventDataDefinition : metaData.getAdditionalControlObjectData()) {
      if (eventDataDefinition.isShownInDetails()) {
        columns.add(new EventColumn(eventIndex, eventDataDefinition));
      }
      eventIndex++;
    }
    if (metaData.getEventMetaData().getTypeNames().length > 0) {
      columns.add(new TypeColumn(metaData));
    }
  }

  @Override
  public String getTableName() {
    return "";
  }
}
