/*
 * Shows one additional-data value of a probe event as a table column, reading the event attribute
 * at a fixed index and choosing the cell type from the data structure's description.
 */
package com.zendeno.frontend.columns;

import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.structures.AdditionalData;
import com.zendeno.frontend.history.table.ColumnType;
import com.zendeno.frontend.history.table.TableModelAdapter;
import com.zendeno.frontend.i.f.probeview.AbstractProbeView;

public class AdditionalDataColumn extends BaseColumn {

  private AdditionalData structure;
  private int index;

  public AdditionalDataColumn(AdditionalData structure, int index) {
    super(structure.getName());
    this.structure = structure;
    this.index = index;
    init();
  }

  /**
   * Paired with the explicit init() call in the constructor, which runs only after structure and
   * index are assigned.
   */
  @Override
  protected boolean shouldInit() {
    return false;
  }

  public Object getAdditionalData(BaseProbeEvent evt) {
    Object payload = evt.getAttribute(index);
    if (payload == null) {
      return null;
    }
    // Returns null for events with no payload; the slot is the index-th attribute the event read
    // with its additional values.
    return payload;
  }

  @Override
  public int getDefaultWidth() {
    return 150;
  }

  @Override
  protected ColumnType getCellType() {
    // The cell type depends on the structure, so columns for different structures can render
    // differently.
    return AbstractProbeView.classifyValue(structure);
  }

  @Override
  public String getTooltip(TableModelAdapter model) {
    return "additionalData";
  }

  @Override
  public Object getCellValue(Object item) {
    return getAdditionalData((BaseProbeEvent)item);
  }
  
}
