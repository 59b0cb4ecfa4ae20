/*
 * Column for one additional data field of a probe event. The title comes from the descriptor's
 * name, each cell is the element at a fixed index of the frame's value array, and the column type
 * comes from ProbeTableView.getValueKind on the descriptor.
 */
package com.zendeno.frontend.columns2;

import com.zendeno.agent.probe.structures.AdditionalDataDescriptor;
import com.zendeno.core.model.TimedFrame;
import com.zendeno.frontend.probeviews.ProbeTableView;
import com.zendeno.frontend.table.ColumnType;

/**
 * A column that shows one field value of a frame.
 */
public class ProbeFieldColumn extends BaseColumn {

  /* ----------------------------------------------------------------------- */

  private int index;
  /**
   * Read for the title in the constructor and again on every getColumnType call, so the column
   * type always follows this descriptor's data type.
   */
  private AdditionalDataDescriptor structure;

  /* ----------------------------------------------------------------------- */

  public ProbeFieldColumn(int index, AdditionalDataDescriptor structure) {
    // structure must be non-null, because its name is read for the title before any field is set.
    super(structure.getName());
    this.index = index;
    this.structure = structure;

    // Called last, after index and structure are assigned, so any overridden method it reaches can
    // read them; needsInit returning false goes together with this explicit call.
    initialize();
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected boolean needsInit() {
    return false;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public Object getValue(TimedFrame frame) {
    Object[] values = frame.getValues();
    // A frame without a value array gives a null cell instead of failing.
    if (values == null) {
      return null;
    }
    // The index is used as is; for example, index 2 reads the third value.
    return values[index];
  }

  /* ----------------------------------------------------------------------- */

  @Override
  public ColumnType getColumnType() {
    // INT and LONG map to INTEGER_NUMBER, FLOAT and DOUBLE to FRACTIONAL_NUMBER, and every other
    // data type to STRING.
    return ProbeTableView.getValueKind(structure);
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected int getMinWidth() {
    return 150;
  }

  /* ----------------------------------------------------------------------- */

  @Override
  protected int getLineCount() {
    return 5;
  }

  /* ----------------------------------------------------------------------- */
}
